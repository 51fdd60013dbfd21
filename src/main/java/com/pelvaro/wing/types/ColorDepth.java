/*
 * Lists four colour depths, declared from 16 colours up to true colour.
 */
package com.pelvaro.wing.types;

/** The colour depth of an application session. */
public enum ColorDepth {
    COLOR_16, COLOR_256, COLOR_HIGH, COLOR_TRUE
}
