/*
 * Names the three client kinds and converts between each constant and its wire name. toString
 * gives the wire name, and fromString looks a constant up by it.
 */
package com.pelvaro.wing.types;

/** A kind of client that can open a resource; toString gives its name in the XML exchange. */
public enum ClientType {
    ICA_30("ica30"), RDP("rdp"), RADE("rade");

    private String name;

    private ClientType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    /** @return the client type with this name, or null for any other string (or null). */
    public static ClientType fromString(String name) {
        ClientType[] types = values();
        for (int i = 0; i < types.length; i++) {
            // The comparison starts from the constant's name, so a null argument returns null
            // rather than throwing. Matching is case-sensitive, so "RDP" also gives null.
            if (types[i].name.equals(name)) {
                return types[i];
            }
        }
        return null;
    }
}
