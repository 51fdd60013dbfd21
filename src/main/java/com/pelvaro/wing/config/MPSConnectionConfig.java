/*
 * Bundles how to reach one XML service of a farm: its address, the normal and integrated request
 * paths, and the authentication flag. All four are fixed at construction and have no setters.
 * getFormattedAddress uses String.valueOf, so a null address gives "null"; otherwise the text
 * comes from ServiceAddress.toString.
 */
package com.pelvaro.wing.config;

import com.pelvaro.wing.types.ServiceAddress;

/**
 * How to reach one XML service of a farm: its address, request paths and authentication mode.
 */
public class MPSConnectionConfig {

    private ServiceAddress address;
    private String pnPath;
    private String integratedPNPath;
    private boolean integratedAuthentication;

    public MPSConnectionConfig(ServiceAddress address, String pnPath, String integratedPNPath, boolean integratedAuthentication) {
        this.address = address;
        this.pnPath = pnPath;
        this.integratedPNPath = integratedPNPath;
        this.integratedAuthentication = integratedAuthentication;
    }

    public ServiceAddress getAddress() {
        return address;
    }

    /** @return the address as "host:port" */
    public String getFormattedAddress() {
        return String.valueOf(address);
    }

    public String getPNPath() {
        return pnPath;
    }

    public String getIntegratedPNPath() {
        return integratedPNPath;
    }

    public boolean getIntegratedAuthentication() {
        return integratedAuthentication;
    }
}
