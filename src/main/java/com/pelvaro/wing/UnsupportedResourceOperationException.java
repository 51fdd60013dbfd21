/*
 * A resource-use failure for an operation the resource does not allow; it carries the resource id
 * and never a cause.
 */
package com.pelvaro.wing;

/** The resource does not permit the requested operation. */
public class UnsupportedResourceOperationException extends ResourceUseException {

    public UnsupportedResourceOperationException(String message, String resourceId) {
        super(message, resourceId, null);
    }
}
