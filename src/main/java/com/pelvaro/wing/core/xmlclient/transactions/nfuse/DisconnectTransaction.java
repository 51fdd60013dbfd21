/*
 * Sends a Disconnect request naming the client, its type, the server type and a force flag, plus
 * one ticket element per tag/ticket pair to invalidate. The package-private constructor takes the
 * request name, which lets LogoffTransaction send the same elements under another root. The reply
 * is not read.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Disconnects a user's sessions from a client and invalidates the tickets it was given.
 */
public class DisconnectTransaction extends XmlTransaction
{
    private String clientName;
    private String clientType;
    private String serverType;
    private boolean forceClientName;
    /**
     * Optional; null sends no ticket elements.
     */
    private List tickets;

    public DisconnectTransaction(IOConfig io, MPSService service, AccessToken token, String clientName,
                                 String clientType, String serverType, boolean forceClientName)
    {
        this("Disconnect", io, service, token, clientName, clientType, serverType, forceClientName);
    }

    /** For requests that name the same sessions and tickets, such as a logoff. */
    DisconnectTransaction(String requestName, IOConfig io, MPSService service, AccessToken token,
                          String clientName, String clientType, String serverType, boolean forceClientName)
    {
        // The request name becomes the root element's tag.
        super(io, service.getConnectionConfig(), requestName);
        setAccessToken(token);
        this.clientName = clientName;
        this.clientType = clientType;
        this.serverType = serverType;
        this.forceClientName = forceClientName;
    }

    /** A List of String[]{tag, ticket} to invalidate. */
    public void setTicketsAndTagsToInvalidate(List tickets)
    {
        this.tickets = tickets;
    }

    protected void writeRequest(Element root)
    {
        addText(root, "client-name", clientName);
        addText(root, "client-type", clientType);
        addText(root, "server-type", serverType);
        // Always sent, as "true" or "false".
        addText(root, "force-client-name", String.valueOf(forceClientName));
        for (int i = 0; tickets != null && i < tickets.size(); i++)
        {
            // Each entry must be a String[] of at least two items, tag first then ticket. A null
            // item drops only that attribute.
            String[] tagAndTicket = (String[]) tickets.get(i);
            addEmpty(root, "ticket", "tag", tagAndTicket[0], "value", tagAndTicket[1]);
        }
    }

    protected void readReply(Element reply)
    {
        // A success reply carries nothing.
    }
}
