/*
 * Maps each optional service feature to the string used on the wire; toString gives that string
 * and fromString maps it back.
 */
package com.pelvaro.wing.core.mpssource;

/**
 * Optional features an XML service may report, each with its name on the wire.
 */
public enum MPSServiceCapabilityType {
    LAUNCH_REFERENCE("launch-reference"),
    MULTI_IMAGE_ICONS("multi-image-icons"),
    SEPARATE_CREDENTIALS_VALIDATION("separate-credentials-validation"),
    USER_IDENTITY("user-identity");

    private final String name;

    MPSServiceCapabilityType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    /** @return the capability with that wire name, or null for an unknown one */
    public static MPSServiceCapabilityType fromString(String name) {
        MPSServiceCapabilityType[] all = values();
        for (int i = 0; i < all.length; i++) {
            // equals is called on the constant's own name, so a null argument matches nothing and
            // yields null instead of throwing; for example, "user-identity" returns USER_IDENTITY.
            if (all[i].name.equals(name)) return all[i];
        }
        return null;
    }
}
