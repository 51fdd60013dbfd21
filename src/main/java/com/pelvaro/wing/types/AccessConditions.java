/*
 * Stores the array of condition names as passed, without copying, and getConditions returns that
 * same array.
 */
package com.pelvaro.wing.types;

/** The names of the conditions under which the user reached the host, passed on to the service. */
public class AccessConditions {

    private String[] conditions;

    public AccessConditions(String[] conditions) {
        this.conditions = conditions;
    }

    public String[] getConditions() {
        return conditions;
    }
}
