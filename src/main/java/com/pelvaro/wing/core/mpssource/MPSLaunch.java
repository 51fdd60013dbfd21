package com.pelvaro.wing.core.mpssource;

import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.NoSuchResourceException;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.core.Context;
import com.pelvaro.wing.types.ClientType;

/**
 * Behaviour of a launchable resource: finds a server for it and gets a ticket to connect with.
 */
public interface MPSLaunch {

    /**
     * @param retryKey the key from an earlier RetryRequiredException, or null
     */
    MPSLaunchInfo launch(Context ctx, ClientType clientType, String retryKey) throws AccessTokenException, NoSuchResourceException, SourceIOException;
}
