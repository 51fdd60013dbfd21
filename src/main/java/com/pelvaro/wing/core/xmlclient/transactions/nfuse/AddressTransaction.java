/*
 * Sends an Address request built from the addressing type given at construction, plus optional
 * client, host and session details set through setters. It then keeps the server, SSL relay and
 * CGP address elements of the reply. The getters read text and type attribute from those kept
 * elements on demand, so they mean something only after Transact. The relay and CGP address
 * getters return null when the reply omits those elements. A reply without server-address or
 * ticket-tag is treated as malformed.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;
import com.pelvaro.wing.core.xmlclient.types.AddressType;
import com.pelvaro.wing.core.xmlclient.util.NameValuePair;

import org.w3c.dom.Element;

/**
 * Asks the farm which server should run a resource, and reads that server's addresses and the
 * tag of the ticket prepared for the launch.
 */
public class AddressTransaction extends XmlTransaction
{
    private String addressingType;
    private String nameToResolve;
    private String friendlyName;
    private boolean alternate;
    private String clientName;
    private String clientAddress;
    private String clientAddressType;
    private boolean noLoadBias;
    private String hostId;
    private String hostIdType;
    private String sessionId;
    private NameValuePair[] cookies;
    private String clientType;
    private String retryKey;

    /**
     * Whole elements are kept so both the address text and its type attribute can be read later.
     */
    private Element serverAddress;
    private Element sslRelayAddress;
    private Element cgpAddress;
    private String ticketTag;

    public AddressTransaction(IOConfig io, MPSService service, String addressingType)
    {
        super(io, service.getConnectionConfig(), "Address");
        this.addressingType = addressingType;
    }

    public void setNameToResolve(String name) { nameToResolve = name; }
    public void setResourceFriendlyName(String name) { friendlyName = name; }
    public void setAlternate(boolean alternate) { this.alternate = alternate; }
    public void setClientName(String name) { clientName = name; }
    public void setClientAddress(String address) { clientAddress = address; }
    public void setClientAddressType(String type) { clientAddressType = type; }
    public void setNoLoadBiasFlag(boolean noLoadBias) { this.noLoadBias = noLoadBias; }
    public void setHostId(String id) { hostId = id; }
    public void setHostIdType(String type) { hostIdType = type; }
    public void setSessionId(String id) { sessionId = id; }
    public void setClientCookies(NameValuePair[] cookies) { this.cookies = cookies; }
    public void setClientType(String type) { clientType = type; }
    public void setRetryKey(String key) { retryKey = key; }

    protected void writeRequest(Element root)
    {
        addText(root, "addressing-type", addressingType);
        addText(root, "name", nameToResolve);
        addText(root, "friendly-name", friendlyName);
        // Both flags are always sent, as "true" or "false", even when never set, unlike the
        // optional strings.
        addText(root, "alternate", String.valueOf(alternate));
        addText(root, "client-name", clientName);
        // The type attribute appears only together with the address: a type set without an address
        // sends nothing.
        addText(root, "client-address", clientAddress, "type", clientAddressType);
        addText(root, "no-load-bias", String.valueOf(noLoadBias));
        addText(root, "host-id", hostId, "type", hostIdType);
        addText(root, "session-id", sessionId);
        for (int i = 0; cookies != null && i < cookies.length; i++)
        {
            // One cookie element per pair; a null name or value drops just that attribute. Every
            // array entry is dereferenced, so none may be null.
            addEmpty(root, "cookie", "name", cookies[i].getName(), "value", cookies[i].getValue());
        }
        addText(root, "client-type", clientType);
        addText(root, "retry-key", retryKey);
    }

    protected void readReply(Element reply)
    {
        // Called only for its check. A missing server-address throws IllegalArgumentException,
        // which Transact reports as MalformedReply; the next line keeps the element itself.
        requiredText(reply, "server-address");
        serverAddress = child(reply, "server-address");
        sslRelayAddress = child(reply, "ssl-relay-address");
        cgpAddress = child(reply, "cgp-address");
        ticketTag = requiredText(reply, "ticket-tag");
    }

    private static String address(Element e)
    {
        return e == null ? null : e.getTextContent().trim();
    }

    public String getServerAddress() { return address(serverAddress); }
    /**
     * attr gives null when the kept element or its type attribute is absent, and that value is
     * what gets converted.
     */
    public AddressType getServerAddressType() { return AddressType.convert(attr(serverAddress, "type")); }
    public String getSSLRelayAddress() { return address(sslRelayAddress); }
    public AddressType getSSLRelayAddressType() { return AddressType.convert(attr(sslRelayAddress, "type")); }
    public String getCGPAddress() { return address(cgpAddress); }
    public AddressType getCGPAddressType() { return AddressType.convert(attr(cgpAddress, "type")); }
    public String getTicketTag() { return ticketTag; }
}
