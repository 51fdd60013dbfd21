package com.pelvaro.wing.core.mpssourceimpl;

/**
 * A ticket tag, its ticket and the expiry time in seconds. **/
class TicketStore {
    
    public String ticketTag;
    public String ticket;
    public long expiryTimeSec;
    
    public TicketStore(String ticketTag, String internalTicket, long expiryTimeSec) {
        this.ticketTag = ticketTag;
        this.ticket = internalTicket;
        this.expiryTimeSec = expiryTimeSec;
        
    }
    
}
