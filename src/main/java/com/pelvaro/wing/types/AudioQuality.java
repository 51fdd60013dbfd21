/*
 * Offers OFF as its only audio setting.
 */
package com.pelvaro.wing.types;

/** The audio quality of an application session. */
public enum AudioQuality {
    OFF
}
