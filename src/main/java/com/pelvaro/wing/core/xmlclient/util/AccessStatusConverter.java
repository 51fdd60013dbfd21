/*
 * Maps three error ids from a credential check onto validation results, and two of them onto an
 * AccessTokenException that carries a traced message. Both methods return null for any other id,
 * so callers must handle those errors themselves.
 */
package com.pelvaro.wing.core.xmlclient.util;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.core.Source;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.types.AccessTokenValidationResult;

/**
 * Turns the credential errors of an XML service into validation results and exceptions.
 */
public class AccessStatusConverter
{
    private AccessStatusConverter()
    {
    }

    /** Returns the validation result an error id stands for, or null when it is no credential error. */
    public static AccessTokenValidationResult convertToCode(TransactionStatusException tse)
    {
        // Ids are checked in this order and compared exactly, so a differently cased id falls
        // through to null.
        if (tse.isEqual("InvalidCredentials"))
        {
            return AccessTokenValidationResult.FAILED;
        }
        if (tse.isEqual("CharlotteErrorCredentialsMustChange"))
        {
            return AccessTokenValidationResult.FAILED_SECRET_EXPIRED;
        }
        if (tse.isEqual("NotLicensed"))
        {
            return AccessTokenValidationResult.FAILED_NOT_LICENSED;
        }
        return null;
    }

    /** Returns an AccessTokenException for a rejected or expired credential, else null. */
    public static AccessTokenException convertToException(TransactionStatusException tse, String message,
                                                          AccessToken token, String sourceName,
                                                          Source source, Object caller)
    {
        // NotLicensed is not in this test, so it yields null here even though convertToCode maps
        // it to FAILED_NOT_LICENSED.
        if (!tse.isEqual("InvalidCredentials") && !tse.isEqual("CharlotteErrorCredentialsMustChange"))
        {
            return null;
        }
        // For example, message "Launch failed" with id InvalidCredentials gives "Launch failed:
        // InvalidCredentials for " followed by the token's user identity.
        String text = message + ": " + tse.getErrorId() + " for " + token.getUserIdentity();
        // The text is traced only when the Launch trace is enabled; the exception is built and
        // returned either way.
        Trace.traceIf(Trace.enabled("Launch"), caller, text);
        return new AccessTokenException(text, sourceName, source);
    }
}
