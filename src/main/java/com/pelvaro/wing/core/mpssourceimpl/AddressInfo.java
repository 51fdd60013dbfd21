/*
 * Carries the four strings of an address answer that a launch uses later: the server, SSL relay
 * and CGP addresses, and the ticket tag, which MPSLaunchImpl passes on when it requests the launch
 * reference and the ticket.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.xmlclient.types.AddressType;

/**
 * Where to connect for a launch, as an Address request answered it, with the ticket tag issued.
 * The address types and the connection are not needed afterwards and not kept.
 */
class AddressInfo {
    private final String serverAddress;
    private final String sslRelayAddress;
    private final String ticketTag;
    private final String cgpAddress;

    /**
     * The argument order differs from the field order: the ticket tag comes between the SSL relay
     * address and the CGP address, so callers must pass it in that position.
     */
    AddressInfo(String serverAddress, AddressType serverAddressType, String sslRelayAddress, AddressType sslRelayAddressType,
            String ticketTag, String cgpAddress, AddressType cgpAddressType, MPSConnectionConfig connection) {
        this.serverAddress = serverAddress;
        this.sslRelayAddress = sslRelayAddress;
        this.ticketTag = ticketTag;
        this.cgpAddress = cgpAddress;
    }

    String getServerAddress() {
        return serverAddress;
    }

    String getSSLRelayAddress() {
        return sslRelayAddress;
    }

    String getCGPAddress() {
        return cgpAddress;
    }

    String getTicketTag() {
        return ticketTag;
    }
}
