/*
 * Base of resource failures; it keeps the message, the cause and the id of the resource involved,
 * which may be null.
 */
package com.pelvaro.wing;

/** An operation on a resource failed. */
public class ResourceUseException extends Exception {

    private String resourceId;

    public ResourceUseException(String message, String resourceId, Throwable cause) {
        super(message, cause);
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }
}
