/*
 * Maps the licence kinds to their wire names. fromString finds a constant by exact, case-sensitive
 * match and returns null for anything else.
 */
package com.pelvaro.wing.types;

/** The kind of licence a streamed application uses. */
public enum StreamingLicenseType {
    ONLINE("online");

    private String name;

    private StreamingLicenseType(String name) {
        this.name = name;
    }

    /** @return the licence type with this name, or null for any other string (or null). */
    public static StreamingLicenseType fromString(String name) {
        StreamingLicenseType[] types = values();
        for (int i = 0; i < types.length; i++) {
            // The comparison starts from the constant's name, so fromString(null) returns null
            // without throwing.
            if (types[i].name.equals(name)) {
                return types[i];
            }
        }
        return null;
    }
}
