/*
 * Launches one resource for the caller, using the access token the context holds for this source.
 * It asks the farm facade for an address, then gets a launch reference and a ticket from the
 * service that answered. It returns everything in an MPSLaunchInfo. Failed farm transactions are
 * turned into resource, token or I/O exceptions.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.MPSAuthTicket;
import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.AccessTokenRequiredException;
import com.pelvaro.wing.NoSuchResourceException;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.config.GlobalConfiguration;
import com.pelvaro.wing.core.Context;
import com.pelvaro.wing.core.Resource;
import com.pelvaro.wing.core.mpssource.MPSLaunch;
import com.pelvaro.wing.core.mpssource.MPSLaunchInfo;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.util.AccessStatusConverter;
import com.pelvaro.wing.core.xmlclient.util.NameValuePair;
import com.pelvaro.wing.types.ClientCookie;
import com.pelvaro.wing.types.ClientType;

/**
 * Launch behaviour of an application, desktop or session resource: asks the farm for a server
 * address, then a launch reference and a ticket from the same service.
 */
class MPSLaunchImpl implements MPSLaunch {
    /** How long tickets and launch references stay valid, in seconds. */
    private static final int TICKET_TIME_TO_LIVE = 200;

    private final MPSSourceImpl source;
    private final Resource resource;

    MPSLaunchImpl(MPSSourceImpl source, Resource resource) {
        this.source = source;
        this.resource = resource;
    }

    public MPSLaunchInfo launch(Context ctx, ClientType clientType, String retryKey) throws AccessTokenException, NoSuchResourceException, SourceIOException {
        AccessToken token = ctx.getAccessToken(source.getName());
        // Fails before any farm traffic when the context holds no token under this source's name.
        if (token == null) {
            throw new AccessTokenRequiredException("Access token required to launch", source.getName(), source);
        }
        GlobalConfiguration config = source.getGlobalConfig();
        MPSFarmFacade facade = source.getFarmFacade();
        String clientName = ctx.getClientDeviceInfo().getClientName();
        // A null client type is passed on as null, not as a string, to the address,
        // launch-reference and ticket requests alike.
        String type = clientType == null ? null : clientType.toString();
        try {
            // Passes the resource's id-at-source, display name, host id and type, and session id
            // attributes, each null when unset. It also passes the configured alternate-address
            // and addressing settings, and the retry key from an earlier attempt.
            AddressInfoAndMPSService found = facade.getAddress(ctx, token,
                    resource.getAttributeString("Citrix.IdAtSource"), clientName,
                    config.getRequestAlternateAddress(), config.getAddressingType(),
                    resource.getAttributeString("Citrix.DisplayName"),
                    resource.getAttributeString("Citrix.MPS.HostId"),
                    resource.getAttributeString("Citrix.MPS.HostId.Type"),
                    resource.getAttributeString("Citrix.MPS.SessionId"),
                    getCookies(), type, retryKey);
            AddressInfo address = found.getAddressInfo();
            MPSService service = found.getService();
            String tag = address.getTicketTag();
            // The launch reference and the ticket are both requested with the tag from the address
            // answer and the same 200-second lifetime, and both go to the service that answered.
            // The reference is an argument of the ticket request, so the reference must be fetched
            // first.
            String launchRef = facade.getLaunchRef(ctx, type, tag, TICKET_TIME_TO_LIVE, clientName, token, service);
            MPSAuthTicket ticket = facade.getTicket(ctx, token, type, tag, TICKET_TIME_TO_LIVE, launchRef, service);

            // Kept so that a later disconnect or logoff can have the farm invalidate them.
            TicketCache cache = TicketCache.getTicketCache(ctx.getUserEnvironment(), source.getName(), token);
            // A missing cache for this user environment and token does not stop the launch; only
            // the remembering of the ticket is skipped.
            if (cache != null) {
                cache.storeTicketAndTag(tag, ticket.toString(), TICKET_TIME_TO_LIVE);
            }
            return new MPSLaunchInfo(address.getServerAddress(), address.getSSLRelayAddress(),
                    address.getCGPAddress(), ticket, launchRef);
        } catch (TransactionStatusException tse) {
            // A Disallowed status is reported as a missing resource, named by the resource's id
            // attribute rather than its id at source.
            if (tse.isEqual("Disallowed")) {
                throw new NoSuchResourceException("Resource may not be launched by this user", resource.getAttributeString("Citrix.Id"));
            }
            // Any other status goes to the converter first, and only a status it does not map to a
            // token exception becomes a SourceIOException.
            AccessTokenException ex = AccessStatusConverter.convertToException(tse, "Access token exception in launch", token, source.getName(), source, this);
            if (ex != null) throw ex;
            throw new SourceIOException(tse);
        }
    }

    /** The resource's client cookies as name/value pairs, or null when it has none. */
    private NameValuePair[] getCookies() {
        // The cookies attribute must hold a ClientCookie array as its first value, or this cast
        // fails; each cookie becomes one pair, in the same order.
        ClientCookie[] cookies = (ClientCookie[]) resource.getAttribute("Citrix.MPS.Cookies");
        if (cookies == null) return null;
        NameValuePair[] pairs = new NameValuePair[cookies.length];
        for (int i = 0; i < cookies.length; i++) {
            pairs[i] = new NameValuePair(cookies[i].getName(), cookies[i].getValue());
        }
        return pairs;
    }
}
