/*
 * Holds a name, a value and a target exactly as given. App builds these from a cookie element's
 * attributes, where an absent attribute becomes an empty string rather than null.
 */
package com.pelvaro.wing.core.xmlclient.util;

/**
 * A name and a value with the target they are meant for, such as a cookie of an application.
 */
public class NameValueTargetTriplet
{
    private final String name;
    private final String value;
    private final String target;

    public NameValueTargetTriplet(String name, String value, String target)
    {
        this.name = name;
        this.value = value;
        this.target = target;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String getTarget()
    {
        return target;
    }
}
