/*
 * Keeps a two-level map, from access token to client key to App Vector. The outer WeakHashMap
 * holds tokens weakly, so a token's entries vanish once nothing else refers to the token. All
 * access is synchronized on the cache.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Published App lists per access token and client key; an entry goes when its token is no
 * longer used.
 */
class AppsCache {
    private final Map byToken = new WeakHashMap();

    synchronized Vector getApps(AccessToken token, String key) {
        Map apps = (Map) byToken.get(token);
        return apps == null ? null : (Vector) apps.get(key);
    }

    synchronized void putApps(AccessToken token, String key, Vector apps) {
        Map byKey = (Map) byToken.get(token);
        if (byKey == null) {
            byKey = new HashMap();
            byToken.put(token, byKey);
        }
        byKey.put(key, apps);
    }
}
