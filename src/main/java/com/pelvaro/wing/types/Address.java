/*
 * Pairs an address string with its type name. toString returns only the address, so the type does
 * not appear when printed.
 */
package com.pelvaro.wing.types;

/** A network address with its type, such as "dot" for a dotted IP address or "dns" for a host name. */
public class Address {

    private String address;
    private String type;

    public Address(String address, String type) {
        this.address = address;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String toString() {
        return address;
    }
}
