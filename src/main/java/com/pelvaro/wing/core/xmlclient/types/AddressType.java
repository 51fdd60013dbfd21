/*
 * Maps the four address kinds to their wire names in both directions. toString gives the wire
 * name, and convert finds a constant by exact, case-sensitive match.
 */
package com.pelvaro.wing.core.xmlclient.types;

/**
 * The kinds of network address the XML service accepts and returns, by their wire names.
 */
public enum AddressType
{
    DOT("dot"), DNS("dns"), DOT_PORT("dot-port"), DNS_PORT("dns-port");

    private final String name;

    AddressType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }

    /** Returns the type with the given wire name, or null for an unknown or null name. */
    public static AddressType convert(String name)
    {
        AddressType[] all = values();
        for (int i = 0; i < all.length; i++)
        {
            // The comparison starts from the constant's name, so a null argument simply fails to
            // match and convert(null) returns null.
            if (all[i].name.equals(name))
            {
                return all[i];
            }
        }
        return null;
    }
}
