/*
 * Caches app details by name, each tagged with a sequence number; a lookup with a different number
 * misses, so callers refetch and overwrite stale entries rather than delete them.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.wing.core.xmlclient.types.App;

import java.util.HashMap;

/**
 * App details (icons, settings) by app name, valid only for the sequence number they were
 * fetched with.
 */
class AppDetailsCache {
    /** name -> Object[] { Integer sequence, App details } */
    private final HashMap details = new HashMap();

    /** @return the details, or null when absent or stored for another sequence number */
    synchronized App getAppDetails(String appName, int sequenceNum) {
        Object[] entry = (Object[]) details.get(appName);
        // For example, details stored with sequence 5 and asked for with 6 return null, and the
        // old entry stays until putAppDetails replaces it.
        if (entry == null || ((Integer) entry[0]).intValue() != sequenceNum) return null;
        return (App) entry[1];
    }

    synchronized void putAppDetails(String appName, int sequenceNum, App appDetails) {
        details.put(appName, new Object[] { Integer.valueOf(sequenceNum), appDetails });
    }
}
