/*
 * Reads one farm's settings from Properties afresh on each call, with a default for every key
 * except farm.services. getConnections turns the service list into one MPSConnectionConfig per
 * entry, and all entries share the same paths and authentication flag. The other getters each
 * parse a single value, and Boolean.valueOf reads anything but "true" as false.
 */
package com.pelvaro.wing.config;

import com.pelvaro.wing.types.ServiceAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The settings of one farm, read from properties with a default for each key.
 * Values are parsed on every call; a malformed service entry or number throws
 * IllegalArgumentException.
 */
public class MPSFarmConfig {

    private Properties props;

    public MPSFarmConfig(Properties props) {
        this.props = props;
    }

    public String getName() {
        return value("farm.name", "Farm");
    }

    /**
     * @return one MPSConnectionConfig for each "host:port" entry of farm.services, in order,
     * or null when the key is absent
     */
    public List getConnections() {
        String services = props.getProperty("farm.services");
        // Only an absent key gives null; a key that is present but empty gives an empty list,
        // since empty entries are skipped.
        if (services == null) return null;
        // The paths and the integrated flag are read once and shared by every connection of the
        // farm.
        String path = value("farm.path", "/xml");
        String integratedPath = value("farm.integratedPath", "/xml/integrated");
        boolean integrated = Boolean.valueOf(value("farm.integratedAuthentication", "false")).booleanValue();
        String[] entries = services.split(",");
        List connections = new ArrayList(entries.length);
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            if (entry.length() == 0) continue;
            // The split is at the last colon, so "xml1:8080" gives host "xml1" and port 8080, and
            // a host containing colons keeps all but the last one.
            int colon = entry.lastIndexOf(':');
            int port = Integer.parseInt(entry.substring(colon + 1));
            connections.add(new MPSConnectionConfig(new ServiceAddress(entry.substring(0, colon), port),
                                                    path, integratedPath, integrated));
        }
        return connections;
    }

    public boolean getUseLoadBalancing() {
        return Boolean.valueOf(value("farm.loadBalancing", "false")).booleanValue();
    }

    public long getFailedServerBypassDuration() {
        // Defaults to 60000 milliseconds; text that is not a number throws NumberFormatException.
        return Long.parseLong(value("farm.failedServerBypassMillis", "60000"));
    }

    public boolean getFTAEnabled() {
        return Boolean.valueOf(value("farm.fileTypeAssociations", "true")).booleanValue();
    }

    private String value(String key, String def) {
        return props.getProperty(key, def).trim();
    }
}
