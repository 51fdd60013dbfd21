/*
 * Describes one XML service as a connection configuration plus a capability list that starts
 * unknown and is set once discovery runs, so every capability check answers false until then.
 */
package com.pelvaro.wing.core.mpssource;

import com.pelvaro.wing.config.MPSConnectionConfig;

import java.util.List;

/**
 * One XML service of a farm: its connection settings and the capabilities it reported.
 */
public interface MPSService {

    MPSConnectionConfig getConnectionConfig();

    /** False while the capabilities are unknown. */
    boolean hasCapability(MPSServiceCapabilityType capability);

    /** The list of MPSServiceCapabilityType, or null until discovered. */
    List getCapabilities();

    void setCapabilities(List capabilities);
}
