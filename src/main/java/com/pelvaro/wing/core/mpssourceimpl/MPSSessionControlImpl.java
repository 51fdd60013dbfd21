/*
 * Runs both session actions through one path. It takes the context's token for this source and
 * calls the facade's disconnect or logoff with the configured client-name override flag as force.
 * A failed farm transaction becomes a token exception when the converter recognises it, and a
 * SourceIOException otherwise.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.AccessTokenRequiredException;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.core.Context;
import com.pelvaro.wing.core.mpssource.MPSSessionControl;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.util.AccessStatusConverter;

/**
 * Session control behaviour: disconnects or logs off all of the user's sessions on the farm.
 */
class MPSSessionControlImpl implements MPSSessionControl {
    private final MPSSourceImpl source;

    MPSSessionControlImpl(MPSSourceImpl source) {
        this.source = source;
    }

    public boolean disconnectSessions(Context ctx) throws AccessTokenException, SourceIOException {
        return control(ctx, false);
    }

    public boolean logoffSessions(Context ctx) throws AccessTokenException, SourceIOException {
        return control(ctx, true);
    }

    private boolean control(Context ctx, boolean logoff) throws AccessTokenException, SourceIOException {
        // The action word goes into both the missing-token message and the transaction error
        // message, for example "Access token required to logoff sessions".
        String what = logoff ? "logoff" : "disconnect";
        AccessToken token = ctx.getAccessToken(source.getName());
        if (token == null) {
            throw new AccessTokenRequiredException("Access token required to " + what + " sessions", source.getName(), source);
        }
        boolean force = source.getGlobalConfig().getOverrideIcaClientname();
        MPSFarmFacade facade = source.getFarmFacade();
        try {
            // The boolean comes straight from the facade, and no local state changes whatever the
            // outcome.
            return logoff ? facade.logoffSessions(ctx, token, force) : facade.disconnectSessions(ctx, token, force);
        } catch (TransactionStatusException tse) {
            AccessTokenException ex = AccessStatusConverter.convertToException(tse, "Access token exception in " + what + " transaction", token, source.getName(), source, this);
            if (ex != null) throw ex;
            throw new SourceIOException(tse);
        }
    }
}
