package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.AccessTokenRequiredException;
import com.pelvaro.wing.DesktopUnavailableException;
import com.pelvaro.wing.NoSuchResourceException;
import com.pelvaro.wing.ResourceUseException;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.UnsupportedResourceOperationException;
import com.pelvaro.wing.core.Context;
import com.pelvaro.wing.core.Resource;
import com.pelvaro.wing.core.mpssource.MPSDesktopControl;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.util.AccessStatusConverter;
import com.pelvaro.wing.types.DesktopUnavailableErrorType;

import java.util.HashMap;

/**
 * Implementation of MPS desktop control resources. 
 */
public class MPSDesktopControlImpl implements MPSDesktopControl {

    /** The desktop control resource object */
    private Resource resource;

    /** The parent source object */
    private MPSSourceImpl mpsSource;

    /**
     * Mapping from MetaFrame error strings to DesktopUnavailableErrorType
     * objects. If an error not listed here is received from the XML service,
     * it won't be converted to a DesktopUnavailableException.
     */
    private static final HashMap ERROR_TYPE_MAP = new HashMap(10);
    static {
        ERROR_TYPE_MAP.put("NoMachineFoundForUser", DesktopUnavailableErrorType.NO_AVAILABLE_WORKSTATION);
        ERROR_TYPE_MAP.put("OperationInProgress", DesktopUnavailableErrorType.OPERATION_IN_PROGRESS);
        ERROR_TYPE_MAP.put("WorkstationInMaintenancePowerOff", DesktopUnavailableErrorType.WORKSTATION_IN_MAINTENANCE);
    }

    /**
     * Neither argument is checked here. Both are dereferenced on the first powerOff call.
     */
    public MPSDesktopControlImpl(MPSSourceImpl mpsSource, Resource resource) {
        this.mpsSource = mpsSource;
        this.resource = resource;
    }

    public void powerOff(Context ctx) throws AccessTokenException, NoSuchResourceException, ResourceUseException, SourceIOException {
        // The token is looked up under the farm name. Without one, no transaction is sent to the
        // farm.
        AccessToken identity = ctx.getAccessToken(mpsSource.getName());
        if (identity == null) {
            throw new AccessTokenRequiredException("Access token required for power off transaction", mpsSource.getName(), mpsSource);
        }
        
        String idAtSource = resource.getAttributeString("Citrix.IdAtSource");
        String displayName = resource.getAttributeString("Citrix.DisplayName");
        try {
            mpsSource.getFarmFacade().powerOffDesktop(ctx, identity, idAtSource, displayName);
        } catch (TransactionStatusException tse) {
            handleTSException(tse, "power off transaction", identity);
        }
    }

    /**
     * Maps a failed transaction to the most specific exception and always throws. The checks run
     * in order: OperationNotPermitted, then missing or denied resource, then the desktop error
     * map, then access-token status. Anything left over is wrapped in a SourceIOException.
     */
    private void handleTSException(TransactionStatusException tse, String contextMessage, AccessToken identity) throws AccessTokenException, NoSuchResourceException, ResourceUseException, SourceIOException {
        // see if it's because the operation is unsupported
        if (tse.getErrorId().equals("OperationNotPermitted")) {
            throw new UnsupportedResourceOperationException("Resource does not permit power off operation", 
                    resource.getAttributeString("Citrix.Id"));
        }
        
        // Can't find resource, or the user may not access it
        if (tse.getErrorId().equals("ResourceNotFound") || tse.getErrorId().equals("AccessDeniedToUser")) {
            throw new NoSuchResourceException("Could not find resource", resource.getAttributeString("Citrix.Id"));
        }
        
        // try and convert to a pretty desktop exception
        DesktopUnavailableException due = convertToDesktopException(tse);
        if (due != null) throw due;
        
        // or try and convert it to an exception
        AccessTokenException ex = AccessStatusConverter.convertToException(tse, "Access token exception in " + contextMessage, identity, mpsSource.getName(), mpsSource, mpsSource);
        if (ex != null) throw ex;

        // nope, wrap it up
        throw new SourceIOException(tse);
    }
    
    private DesktopUnavailableException convertToDesktopException(TransactionStatusException tse) {
        // An error id not in ERROR_TYPE_MAP gives null, so the caller falls through to the
        // access-token conversion.
        DesktopUnavailableErrorType reason = (DesktopUnavailableErrorType)ERROR_TYPE_MAP.get(tse.getErrorId());
        if (reason != null) {
            return new DesktopUnavailableException(reason, tse);
        } else {
            return null;
        }
    }
}
