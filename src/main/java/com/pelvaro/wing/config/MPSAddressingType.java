/*
 * Wraps the name of the addressing kind; toString gives it back exactly as it was given.
 */
package com.pelvaro.wing.config;

/**
 * The kind of server address a launch asks the farm for, such as "dot" or "dns".
 */
public class MPSAddressingType {

    private String name;

    public MPSAddressingType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
