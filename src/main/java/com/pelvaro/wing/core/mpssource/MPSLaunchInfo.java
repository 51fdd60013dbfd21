/*
 * Holds, in final fields, what MPSLaunchImpl builds after a launch: the server, SSL relay and CGP
 * addresses from the farm's address answer, the ticket issued for the tag, and the optional launch
 * reference.
 */
package com.pelvaro.wing.core.mpssource;

import com.pelvaro.authentication.tokens.MPSAuthTicket;

/**
 * What a client needs to connect to a launched resource: addresses, ticket and launch reference.
 */
public class MPSLaunchInfo {
    private final String serverAddress;
    private final String sslRelayAddress;
    private final String cgpAddress;
    private final MPSAuthTicket ticket;
    private final String launchReference;

    /**
     * Any argument may be null: nothing is checked, and each getter returns exactly what was
     * passed here.
     */
    public MPSLaunchInfo(String serverAddress, String sslRelayAddress, String cgpAddress, MPSAuthTicket ticket, String launchReference) {
        this.serverAddress = serverAddress;
        this.sslRelayAddress = sslRelayAddress;
        this.cgpAddress = cgpAddress;
        this.ticket = ticket;
        this.launchReference = launchReference;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getSSLRelayAddress() {
        return sslRelayAddress;
    }

    public String getCGPAddress() {
        return cgpAddress;
    }

    public MPSAuthTicket getTicket() {
        return ticket;
    }

    /** @return the launch reference, or null when the service does not issue them */
    public String getLaunchReference() {
        return launchReference;
    }
}
