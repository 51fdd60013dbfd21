/*
 * Signals an exchange that failed on the wire. The error id is kept apart from the message so
 * callers can test it with isEqual. Logging uses the same Utilities helper as
 * TransactionStatusException.
 */
package com.pelvaro.wing.core.xmlclient.types;

import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.core.xmlclient.util.Utilities;
import com.pelvaro.wing.util.LocalizableString;

/**
 * A failed exchange with an XML service: no connection, a timeout, an HTTP error, a reply that
 * cannot be read, or a request the service rejected as malformed.
 */
public class WireException extends RuntimeException
{
    private final String errorId;

    public WireException(String errorId, String detail)
    {
        // The message reads "id: detail", for example "Timeout: read timed out". This whole text
        // is what logServiceError puts in the log.
        super(errorId + ": " + detail);
        this.errorId = errorId;
    }

    public boolean isEqual(String id)
    {
        return errorId.equals(id);
    }

    public void logException(String address, StaticEnvironmentAdaptor env)
    {
        Utilities.logServiceError(env, address, null, this);
    }

    public void logException(String addressWithPath, LocalizableString errorType, StaticEnvironmentAdaptor env)
    {
        Utilities.logServiceError(env, addressWithPath, errorType, this);
    }
}
