/*
 * Narrows AccessTokenException to the case where no token exists at all; the message is built the
 * same way.
 */
package com.pelvaro.wing;

import com.pelvaro.wing.core.Source;

/** A source needs an access token but the context holds none for it. */
public class AccessTokenRequiredException extends AccessTokenException {

    public AccessTokenRequiredException(String message, String sourceName, Source source) {
        super(message, sourceName, source);
    }
}
