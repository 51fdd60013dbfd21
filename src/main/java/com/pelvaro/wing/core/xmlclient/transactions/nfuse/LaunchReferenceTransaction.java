/*
 * Sends a LaunchReference request with the launch type, ticket tag, time to live and device id set
 * beforehand, and keeps the launch-reference text of the reply.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;

import org.w3c.dom.Element;

/**
 * Gets a launch reference for a ticket tag from the service that issued the tag.
 */
public class LaunchReferenceTransaction extends XmlTransaction
{
    private String launchType;
    private String ticketTag;
    private int timeToLive;
    private String deviceId;
    private String launchReference;

    public LaunchReferenceTransaction(IOConfig io, MPSService service)
    {
        super(io, service.getConnectionConfig(), "LaunchReference");
    }

    public void setLaunchType(String type) { launchType = type; }
    public void setTicketTag(String tag) { ticketTag = tag; }
    public void setTimeToLive(int seconds) { timeToLive = seconds; }
    public void setDeviceIdentifier(String id) { deviceId = id; }

    protected void writeRequest(Element root)
    {
        addText(root, "launch-type", launchType);
        addText(root, "ticket-tag", ticketTag);
        // Always sent, so a time to live never set goes out as 0.
        addText(root, "time-to-live", String.valueOf(timeToLive));
        addText(root, "device-id", deviceId);
    }

    protected void readReply(Element reply)
    {
        // A missing element makes the reply malformed, while an empty one yields an empty string.
        // getLaunchReference returns null before this runs.
        launchReference = requiredText(reply, "launch-reference");
    }

    public String getLaunchReference()
    {
        return launchReference;
    }
}
