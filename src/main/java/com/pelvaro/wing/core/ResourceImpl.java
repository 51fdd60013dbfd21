/*
 * Implements Resource on two HashMaps: attribute names map to Vectors of values, and behaviour
 * names map to their objects. The single-value setters and readers go through the multi-value
 * ones, so every attribute is stored as a Vector, and nulls inside value arrays are dropped.
 */
package com.pelvaro.wing.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A Resource keeping attribute values and behaviours in maps. Null values are not stored:
 * setting an attribute or behaviour to null removes it.
 */
public class ResourceImpl implements Resource {

    /** attribute name -> Vector of values */
    private Map attributes = new HashMap();
    private Map behaviors = new HashMap();

    public ResourceImpl() {
    }

    public void setAttribute(String name, Object value) {
        // A null value becomes a null array, which removes the attribute rather than storing an
        // empty list.
        setAttributeValues(name, (value == null) ? null : new Object[] { value });
    }

    public Object getAttribute(String name) {
        Vector values = (Vector) attributes.get(name);
        // An attribute set to an array holding only nulls is stored as an empty Vector, and it
        // reads as null here.
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    public String getAttributeString(String name) {
        Object value = getAttribute(name);
        return (value == null) ? null : value.toString();
    }

    public void setAttributeValues(String name, Object[] values) {
        if (values == null) {
            attributes.remove(name);
            return;
        }
        Vector list = new Vector(values.length);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) list.add(values[i]);
        }
        attributes.put(name, list);
    }

    public Object[] getAttributeValues(String name) {
        Vector values = (Vector) attributes.get(name);
        // Unlike getAttribute, an attribute stored empty returns a zero-length array, not null;
        // for example, setAttributeValues(n, new Object[] { null }) makes this return length 0.
        return (values == null) ? null : values.toArray();
    }

    public void appendAttributeValue(String name, Object value) {
        if (value == null) return;
        Vector values = (Vector) attributes.get(name);
        if (values == null) {
            values = new Vector();
            attributes.put(name, values);
        }
        values.add(value);
    }

    public void setBehavior(String name, Object behavior) {
        if (behavior == null) {
            behaviors.remove(name);
        } else {
            behaviors.put(name, behavior);
        }
    }

    public Object getBehavior(String name) {
        return behaviors.get(name);
    }
}
