/*
 * Wraps one connection configuration as a farm service whose capability list starts null and is
 * replaced whole by setCapabilities; the field is volatile, so a list set by one thread is seen by
 * the others.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.mpssource.MPSServiceCapabilityType;

import java.util.List;

/**
 * One configured XML service of the farm; its capabilities are filled in once discovered.
 */
class MPSServiceImpl implements MPSService {
    private final MPSConnectionConfig config;
    private volatile List capabilities;

    MPSServiceImpl(MPSConnectionConfig config) {
        this.config = config;
    }

    public MPSConnectionConfig getConnectionConfig() {
        return config;
    }

    public boolean hasCapability(MPSServiceCapabilityType capability) {
        // Reads the field once into a local, so the null check and contains use the same list even
        // if another thread replaces it in between.
        List known = capabilities;
        return known != null && known.contains(capability);
    }

    public List getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(List capabilities) {
        this.capabilities = capabilities;
    }

    public String toString() {
        return config.getFormattedAddress();
    }
}
