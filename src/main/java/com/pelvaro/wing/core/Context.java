/*
 * The per-request view that a source reads from the host: a token per source name, the client
 * device, the access conditions and maps with different lifetimes. getCache maps a scope to a map,
 * while the screen cache lives for one screen only. getUserEnvironment gives access to the session
 * state.
 */
package com.pelvaro.wing.core;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.DeviceInfo;
import com.pelvaro.wing.UserEnvironmentAdaptor;
import com.pelvaro.wing.types.AccessConditions;

import java.util.Map;

/**
 * What the host knows about the current request: the user's tokens, the client device,
 * access conditions and caches.
 */
public interface Context {

    /** @return the user's token for the named source, or null */
    AccessToken getAccessToken(String sourceName);

    DeviceInfo getClientDeviceInfo();

    AccessConditions getAccessConditions();

    /** @return the cache map of the given scope */
    Map getCache(CacheType type);

    /** @return a cache map that lives for the current screen only */
    Map getScreenCache();

    UserEnvironmentAdaptor getUserEnvironment();
}
