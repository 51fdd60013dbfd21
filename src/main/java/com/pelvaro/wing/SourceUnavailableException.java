/*
 * A SourceIOException for when nothing can be reached, so handlers of SourceIOException also catch
 * it.
 */
package com.pelvaro.wing;

/** No service behind a source could be reached. */
public class SourceUnavailableException extends SourceIOException {

    public SourceUnavailableException(String message) {
        super(message);
    }

    public SourceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
