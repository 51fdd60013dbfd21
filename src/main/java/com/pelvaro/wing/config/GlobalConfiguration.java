/*
 * Reads the settings shared by all farms from a Properties object and parses them again on every
 * call, so the next getter sees any change to the properties. Each getter names one key and its
 * default. value trims the text, flag turns it into a boolean and number turns it into an int, so
 * no getter returns null.
 */
package com.pelvaro.wing.config;

import com.pelvaro.wing.types.ClientType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings shared by all farms, read from properties with a default for each key.
 * Values are parsed on every call; a malformed number throws NumberFormatException.
 */
public class GlobalConfiguration {

    private Properties props;

    public GlobalConfiguration(Properties props) {
        this.props = props;
    }

    /** @return the client types named in the comma list; an unknown name throws IllegalArgumentException */
    public ClientType[] getClientTypes() {
        // Entries are split on commas, trimmed and skipped when empty, so a trailing comma adds
        // nothing and a value made only of commas yields an empty array.
        String[] names = value("global.clientTypes", "ica30").split(",");
        List types = new ArrayList(names.length);
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.length() == 0) continue;
            ClientType type = ClientType.fromString(name);
            // One unrecognised name stops the whole parse instead of being skipped.
            if (type == null) throw new IllegalArgumentException("Unknown client type: " + name);
            types.add(type);
        }
        return (ClientType[]) types.toArray(new ClientType[types.size()]);
    }

    public boolean getOverrideIcaClientname() {
        return flag("global.overrideIcaClientname", false);
    }

    public boolean getTrustClientSuppliedAddresses() {
        return flag("global.trustClientSuppliedAddresses", false);
    }

    public int getNetworkTimeoutMillis() {
        return number("global.networkTimeoutMillis", 10000);
    }

    public int getRequestLimitCount() {
        return number("global.requestLimitCount", 10);
    }

    public boolean getSocketPooling() {
        return flag("global.socketPooling", true);
    }

    public int getNumberOfPooledSockets() {
        return number("global.pooledSockets", 5);
    }

    public boolean isNoLoadBias() {
        return flag("global.noLoadBias", false);
    }

    public HighColorIconSizes getRequestedHighColorIconSizes() {
        // The mask defaults to 0, with no bits set, so no sizes are requested unless the key is
        // given.
        return new HighColorIconSizes(number("global.highColorIconSizes", 0));
    }

    public MPSAddressingType getAddressingType() {
        return new MPSAddressingType(value("global.addressingType", "dot"));
    }

    public boolean getRequestAlternateAddress() {
        return flag("global.alternateAddress", false);
    }

    private String value(String key, String def) {
        return props.getProperty(key, def).trim();
    }

    private boolean flag(String key, boolean def) {
        // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" reads as false.
        return Boolean.valueOf(value(key, String.valueOf(def))).booleanValue();
    }

    private int number(String key, int def) {
        // Integer.parseInt throws NumberFormatException for text such as "10s" or an empty value.
        return Integer.parseInt(value(key, String.valueOf(def)));
    }
}
