/*
 * Signals a bad or missing token for a source; the source name is appended to the message, so
 * "expired" and "Farm" give "expired (source Farm)".
 */
package com.pelvaro.wing;

import com.pelvaro.wing.core.Source;

/** The access token given for a source is missing, invalid or expired. */
public class AccessTokenException extends Exception {

    /** The message names the source; the source object itself is not kept. */
    public AccessTokenException(String message, String sourceName, Source source) {
        super(message + " (source " + sourceName + ")");
    }
}
