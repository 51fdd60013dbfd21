/*
 * Holds a name and a value exactly as given; neither is checked, and either may be null.
 */
package com.pelvaro.wing.core.xmlclient.util;

/**
 * A name and a value, such as a cookie sent with an address request.
 */
public class NameValuePair
{
    private final String name;
    private final String value;

    public NameValuePair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
