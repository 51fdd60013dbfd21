/*
 * Writes service failures to the environment's diagnostic logger as localized error entries.
 * logServiceError fills a fixed message key from the farm facade's bundle with three arguments.
 * logEventLogMessage wraps any bundle key and arguments in a LocalizableString, so the text is
 * formatted only when the string is rendered.
 */
package com.pelvaro.wing.core.xmlclient.util;

import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.core.mpssourceimpl.MPSFarmFacade;
import com.pelvaro.wing.util.LocalizableString;

/**
 * Logging helpers shared by the XML client.
 */
public class Utilities
{
    private static final String MSGKEY_SERVICEERROR = "XmlClient.Log.ServiceError";

    private Utilities()
    {
    }

    /** Logs an error message from the given bundle through the diagnostic logger. */
    public static void logEventLogMessage(StaticEnvironmentAdaptor env, String bundleName,
                                          String key, String[] args)
    {
        // Casting the String[] to Object[] makes it the varargs array itself rather than a single
        // argument.
        env.getDiagnosticLogger().log(MessageType.ERROR,
            new LocalizableString(env.getResourceBundleFactory(bundleName), key, (Object[]) args));
    }

    /** Logs a failed exchange with the service at the given address. */
    public static void logServiceError(StaticEnvironmentAdaptor env, String address,
                                       LocalizableString errorType, RuntimeException ex)
    {
        // The arguments go in the order address, error type, exception message; a null error type
        // becomes an empty string.
        logEventLogMessage(env, MPSFarmFacade.RESBUNDLE, MSGKEY_SERVICEERROR, new String[] {
            address, errorType == null ? "" : errorType.toString(), ex.getMessage() });
    }
}
