/*
 * Builds a Ticket request from a ticket tag, ticket type, time to live and launch reference, and
 * keeps the ticket read back from the reply. All four setters should be called before the request
 * is written, because writeRequest sends the fields as they stand at that moment. Only readReply
 * fills the ticket, so getTicket returns null until a reply has been read.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.MPSAuthTicket;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;

import org.w3c.dom.Element;

/**
 * Gets the ticket for a ticket tag from the service that issued the tag.
 */
public class TicketTransaction extends XmlTransaction
{
    private String ticketTag;
    private String ticketType;
    /**
     * Sent as its decimal string. If the setter was never called, this is 0 and "0" is sent.
     */
    private int timeToLive;
    private String launchReference;
    private MPSAuthTicket ticket;

    public TicketTransaction(IOConfig io, MPSService service)
    {
        // The service supplies only its connection config; "Ticket" is the name this request goes
        // out under.
        super(io, service.getConnectionConfig(), "Ticket");
    }

    public void setTicketTag(String tag) { ticketTag = tag; }
    public void setTicketType(String type) { ticketType = type; }
    public void setTimeToLive(int seconds) { timeToLive = seconds; }
    public void setLaunchReference(String reference) { launchReference = reference; }

    protected void writeRequest(Element root)
    {
        addText(root, "ticket-tag", ticketTag);
        addText(root, "ticket-type", ticketType);
        addText(root, "time-to-live", String.valueOf(timeToLive));
        addText(root, "launch-reference", launchReference);
    }

    protected void readReply(Element reply)
    {
        ticket = new MPSAuthTicket(requiredText(reply, "ticket"));
    }

    public MPSAuthTicket getTicket()
    {
        return ticket;
    }
}
