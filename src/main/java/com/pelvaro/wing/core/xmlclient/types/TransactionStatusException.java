/*
 * Carries an error answer from an XML service as an unchecked exception, with the error id as its
 * message. Callers test the id with isEqual, read named properties with getProperty, and log the
 * error through Utilities. Utilities puts the address, an optional error type and this message
 * into one service-error log entry.
 */
package com.pelvaro.wing.core.xmlclient.types;

import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.core.xmlclient.util.Utilities;
import com.pelvaro.wing.util.LocalizableString;

import java.util.Map;

/**
 * An error answer from an XML service: its error id, the name of the request that got it, and
 * the error's named properties (Integer or String values).
 */
public class TransactionStatusException extends RuntimeException
{
    private final String errorId;
    private final String requestClass;
    private final Map properties;

    public TransactionStatusException(String errorId, String requestClass, Map properties)
    {
        super(errorId);
        this.errorId = errorId;
        this.requestClass = requestClass;
        this.properties = properties;
    }

    public String getErrorId()
    {
        return errorId;
    }

    public boolean isEqual(String id)
    {
        // The match is exact and case-sensitive. A null errorId would throw NullPointerException
        // here.
        return errorId.equals(id);
    }

    public String getRequestClass()
    {
        return requestClass;
    }

    /** Returns the named property of the error, or null when the service sent none. */
    public Object getProperty(String name)
    {
        // The map is used as given and not copied, so a null map makes this throw
        // NullPointerException.
        return properties.get(name);
    }

    public void logException(String address, StaticEnvironmentAdaptor env)
    {
        // A null error type is logged as an empty string in that slot by
        // Utilities.logServiceError.
        Utilities.logServiceError(env, address, null, this);
    }

    public void logException(String addressWithPath, LocalizableString errorType, StaticEnvironmentAdaptor env)
    {
        Utilities.logServiceError(env, addressWithPath, errorType, this);
    }
}
