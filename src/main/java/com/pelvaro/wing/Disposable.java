/*
 * Marks objects that must be released by calling dispose when done.
 */
package com.pelvaro.wing;

/** An object holding resources that must be released when it is no longer used. */
public interface Disposable {

    void dispose();
}
