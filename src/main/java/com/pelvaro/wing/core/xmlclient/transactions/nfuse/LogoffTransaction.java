/*
 * Sends a Logoff request whose elements, tickets included, are written exactly as in
 * DisconnectTransaction; only the root tag differs.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;

/**
 * Logs off a user's sessions from a client and invalidates the tickets it was given; the request
 * carries the same elements as a disconnect.
 */
public class LogoffTransaction extends DisconnectTransaction
{
    public LogoffTransaction(IOConfig io, MPSService service, AccessToken token, String clientName,
                             String clientType, String serverType, boolean forceClientName)
    {
        // Passing the request name is what turns the inherited disconnect request into a logoff.
        super("Logoff", io, service, token, clientName, clientType, serverType, forceClientName);
    }
}
