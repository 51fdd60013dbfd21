/*
 * Only two severities exist, WARNING and ERROR, with no informational level.
 */
package com.pelvaro.wing;

/** The severity of a logged message. */
public enum MessageType {
    WARNING, ERROR
}
