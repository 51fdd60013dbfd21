package com.pelvaro.wing.types;

/** A named value that a published resource hands to the client, with the target it is meant for. */
public class ClientCookie {

    private String name;
    private String value;
    private String target;

    public ClientCookie(String name, String value, String target) {
        this.name = name;
        this.value = value;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getTarget() {
        return target;
    }
}
