/*
 * Keeps a cookie's name and value as passed, for reading through the two getters.
 */
package com.pelvaro.wing.types;

/** A named value that a published resource hands to the client. */
public class ClientCookie {

    private String name;
    private String value;

    public ClientCookie(String name, String value, String target) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
