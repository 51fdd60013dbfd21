package com.pelvaro.wing.core.mpssource;

import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.core.Context;

/**
 * Behaviour acting on all of the user's sessions from this client at once.
 */
public interface MPSSessionControl {

    /** @return true when the farm carried out the request */
    boolean disconnectSessions(Context ctx) throws AccessTokenException, SourceIOException;

    /** @return true when the farm carried out the request */
    boolean logoffSessions(Context ctx) throws AccessTokenException, SourceIOException;
}
