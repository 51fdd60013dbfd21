/*
 * A resource-use failure that always carries the resource id and never a cause.
 */
package com.pelvaro.wing;

/** The resource an operation names does not exist (or is not visible to the user). */
public class NoSuchResourceException extends ResourceUseException {

    public NoSuchResourceException(String message, String resourceId) {
        super(message, resourceId, null);
    }
}
