package com.pelvaro.wing;

import com.pelvaro.wing.core.Source;

/** The access token given for a source is missing, invalid or expired. */
public class AccessTokenException extends Exception {

    private String sourceName;

    /** The source's own name stands in when sourceName is null. */
    public AccessTokenException(String message, String sourceName, Source source) {
        super(message);
        this.sourceName = sourceName != null || source == null ? sourceName : source.getName();
    }

    public String getSourceName() {
        return sourceName;
    }
}
