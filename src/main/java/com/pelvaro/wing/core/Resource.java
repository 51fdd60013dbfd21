/*
 * Defines a resource as named multi-valued attributes, read either through the first value or as a
 * whole array, plus named behaviour objects that callers fetch by name and must cast themselves,
 * since they are typed Object.
 */
package com.pelvaro.wing.core;

/**
 * Something a source offers, described by named attributes (each with a list of values) and
 * named behaviours that act on it.
 */
public interface Resource {

    /** Replaces the attribute's values with the one value. */
    void setAttribute(String name, Object value);

    /** @return the attribute's first value, or null */
    Object getAttribute(String name);

    /** @return the attribute's first value as a string, or null */
    String getAttributeString(String name);

    /** Replaces the attribute's values with the given ones. */
    void setAttributeValues(String name, Object[] values);

    /** @return the attribute's values, or null when it is not set */
    Object[] getAttributeValues(String name);

    /** Adds a value to the attribute's values. */
    void appendAttributeValue(String name, Object value);

    /**
     * Stores the behaviour object under the name, where getBehavior later finds it.
     */
    void setBehavior(String name, Object behavior);

    /** @return the named behaviour, or null */
    Object getBehavior(String name);
}
