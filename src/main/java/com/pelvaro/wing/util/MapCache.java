/*
 * Keeps two-level entries: get looks up the key's inner map and then the sub-key, and put creates
 * that inner HashMap on first use of a key. Both methods lock this cache, so concurrent calls
 * through it never interleave on the given map.
 */
package com.pelvaro.wing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A Cache over a given map, which holds for each key a HashMap from sub-key to value, so a
 * WeakHashMap stays weak on the key.
 */
public class MapCache implements Cache {

    private Map map;

    public MapCache(Map map) {
        this.map = map;
    }

    public synchronized Object get(Object key, Object subKey) {
        Map values = (Map) map.get(key);
        return (values == null) ? null : values.get(subKey);
    }

    public synchronized void put(Object key, Object subKey, Object value) {
        Map values = (Map) map.get(key);
        if (values == null) {
            values = new HashMap();
            map.put(key, values);
        }
        values.put(subKey, value);
    }
}
