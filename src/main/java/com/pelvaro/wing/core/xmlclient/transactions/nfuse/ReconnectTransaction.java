/*
 * Sends a Reconnect request with the client name and type, server type and two flags fixed at
 * construction. It then reads one App per app element of the reply and notes whether a
 * partial-failure element is present. Both results are set only by a successful Transact.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;
import com.pelvaro.wing.core.xmlclient.types.App;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Lists a user's sessions that can be reconnected: disconnected ones, and active ones too when
 * asked.
 */
public class ReconnectTransaction extends XmlTransaction
{
    private String clientName;
    private String clientType;
    private String serverType;
    private boolean includeActive;
    private boolean forceClientName;
    private Vector sessions;
    /**
     * False before Transact, and false whenever the reply has no partial-failure child.
     */
    private boolean partialFailure;

    public ReconnectTransaction(IOConfig io, MPSService service, AccessToken token, String clientName,
                                String clientType, String serverType, boolean includeActive,
                                boolean forceClientName)
    {
        super(io, service.getConnectionConfig(), "Reconnect");
        setAccessToken(token);
        this.clientName = clientName;
        this.clientType = clientType;
        this.serverType = serverType;
        this.includeActive = includeActive;
        this.forceClientName = forceClientName;
    }

    protected void writeRequest(Element root)
    {
        addText(root, "client-name", clientName);
        addText(root, "client-type", clientType);
        addText(root, "server-type", serverType);
        // Both flags are always sent, as "true" or "false".
        addText(root, "include-active", String.valueOf(includeActive));
        addText(root, "force-client-name", String.valueOf(forceClientName));
    }

    protected void readReply(Element reply)
    {
        sessions = new Vector();
        List list = children(reply, "app");
        for (int i = 0; i < list.size(); i++)
        {
            // Only direct app children of the reply are read, in document order.
            sessions.add(new App((Element) list.get(i)));
        }
        // Only presence counts; the element's content and attributes are ignored.
        partialFailure = child(reply, "partial-failure") != null;
    }

    /** True when the service could not list some of the sessions. */
    public boolean getWorkspaceControlPartialFailure()
    {
        return partialFailure;
    }

    /** The App of each session. */
    public Vector getReconnectAppData()
    {
        return sessions;
    }
}
