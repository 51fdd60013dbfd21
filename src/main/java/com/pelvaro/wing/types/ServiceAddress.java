/*
 * Holds a host and port; toString joins them with a colon, so "host" and 80 give "host:80".
 */
package com.pelvaro.wing.types;

/** The host and port of a network service. */
public class ServiceAddress {

    private String host;
    private int port;

    public ServiceAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** @return "host:port". */
    public String toString() {
        return host + ":" + port;
    }
}
