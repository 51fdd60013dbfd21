/*
 * Wraps one ticket string that is set at construction and has no setter; toString returns it
 * unchanged, so a null ticket gives null.
 */
package com.pelvaro.authentication.tokens;

/** A logon ticket issued by the farm's XML service for one launch. */
public class MPSAuthTicket {

    private String ticket;

    public MPSAuthTicket(String ticket) {
        this.ticket = ticket;
    }

    /** @return the ticket string. */
    public String toString() {
        return ticket;
    }
}
