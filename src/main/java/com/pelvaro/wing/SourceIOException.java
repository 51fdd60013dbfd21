/*
 * Base of source failures; the constructors take a message, a cause, or both.
 */
package com.pelvaro.wing;

/** A source could not complete a request because of a communication or service failure. */
public class SourceIOException extends Exception {

    public SourceIOException(String message) {
        super(message);
    }

    public SourceIOException(Throwable cause) {
        super(cause);
    }

    public SourceIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
