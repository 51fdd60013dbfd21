/*
 * Maps tokens weakly to a SessionCache stamped with its store time. get checks the age on every
 * read and drops stale entries then; put restamps an entry, and remove drops it at once.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A SessionCache per access token that is dropped once older than the validity period.
 */
class TimedAppSessionCache {
    private final long validityMillis;

    /** token -> Object[] { SessionCache, Long time stored } */
    private final Map entries = new WeakHashMap();

    TimedAppSessionCache(long validityMillis) {
        this.validityMillis = validityMillis;
    }

    /** @return the cache stored for the token, or null when absent or expired */
    synchronized SessionCache get(AccessToken token) {
        Object[] entry = (Object[]) entries.get(token);
        if (entry == null) return null;
        // With a validity of 60000 ms, an entry stored at t=0 is still returned at t=60000 and is
        // removed at t=60001, because exactly the period counts as fresh.
        if (System.currentTimeMillis() - ((Long) entry[1]).longValue() > validityMillis) {
            entries.remove(token);
            return null;
        }
        return (SessionCache) entry[0];
    }

    synchronized void put(AccessToken token, SessionCache sessions) {
        entries.put(token, new Object[] { sessions, Long.valueOf(System.currentTimeMillis()) });
    }

    synchronized void remove(AccessToken token) {
        entries.remove(token);
    }
}
