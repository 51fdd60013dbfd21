/*
 * Stores and finds values by a pair of keys, leaving how they are kept to the implementing class.
 */
package com.pelvaro.wing.util;

/**
 * A store of values under a key and a sub-key.
 */
public interface Cache {

    /** @return the value stored under key and subKey, or null */
    Object get(Object key, Object subKey);

    void put(Object key, Object subKey, Object value);
}
