package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.SIDBasedToken;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.AccessTokenException;
import com.pelvaro.wing.AccessTokenRequiredException;
import com.pelvaro.wing.AccessTokenValidity;
import com.pelvaro.wing.Component;
import com.pelvaro.wing.DeviceInfo;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.ConfigurationException;
import com.pelvaro.wing.config.GlobalConfiguration;
import com.pelvaro.wing.config.MPSFarmConfig;
import com.pelvaro.wing.core.CacheType;
import com.pelvaro.wing.core.Context;
import com.pelvaro.wing.core.Query;
import com.pelvaro.wing.core.QueryResult;
import com.pelvaro.wing.core.QueryStatus;
import com.pelvaro.wing.core.Resource;
import com.pelvaro.wing.core.mpssource.MPSSource;
import com.pelvaro.wing.core.xmlclient.types.App;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.util.AccessStatusConverter;
import com.pelvaro.wing.types.ChangePasswordResult;
import com.pelvaro.wing.types.ClientType;
import com.pelvaro.wing.util.LocalizableString;
import com.pelvaro.wing.util.PerfTimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implementation of {@link com.pelvaro.wing.core.mpssource.MPSSource}.
 */
public class MPSSourceImpl implements MPSSource {
    private static final String DESCRIPTION = "Citrix Presentation Server Source";

    private MPSFarmFacade farmFacade;
    
    private MPSFarmConfig farmConfig;
    
    private GlobalConfiguration globalConfig;
    
    private StaticEnvironmentAdaptor env;

    private AppDetailsCache detailsCache;
    
    private TimedAppSessionCache timedAppSessionCache;
    
    private CacheType appCacheType;

    private List clientTypeList;

    private static final boolean LAUNCH_TRACING_ENABLED = Trace.enabled("Launch");
    
    /** Default validity period of entries, in milliseconds */
    private static final long DEFAULT_APP_SESSION_CACHE_VALIDITY_PERIOD = 60 * 1000;

    /**
     * Construct an MPS Source.
     * 
     * @param config          Farm configuration
     * @param globalConfig    Global configuration
     * @param env             Static environment adaptor
     * @param appCacheType    Type of cache to use for application data
     * @throws ConfigurationException
     */
    public MPSSourceImpl(MPSFarmConfig config, GlobalConfiguration globalConfig, StaticEnvironmentAdaptor env, CacheType appCacheType) throws ConfigurationException {
        // All four arguments are required. A null argument fails here, before the farm facade or
        // any cache is created.
        if (config == null) throw new IllegalArgumentException("Farm config must be non-null");
        if (globalConfig == null) throw new IllegalArgumentException("Global config must be non-null");
        if (env == null) throw new IllegalArgumentException("Static environment adaptor must be non-null");
        if (appCacheType == null) throw new IllegalArgumentException("Application cache type must be non-null");
        
        farmConfig = config;
        this.globalConfig = globalConfig;
        this.env = env;
        this.appCacheType = appCacheType;
        // Computed once here. findPublishedItems checks it for RADE support when building the apps
        // cache key.
        this.clientTypeList = Arrays.asList(globalConfig.getClientTypes());
        
        this.farmFacade = new MPSFarmFacade(farmConfig, globalConfig, env, env.getDiagnosticLogger());
        this.detailsCache = new AppDetailsCache();
        
        // read the timed session cache enable parameter
        long validityPeriod = DEFAULT_APP_SESSION_CACHE_VALIDITY_PERIOD;
        // The value is in milliseconds. An unparsable value keeps the default of 60000 (one
        // minute). Zero or a negative value disables the timed cache and leaves
        // timedAppSessionCache null, and every use checks for that.
        String strVal = env.getConfigurationValue("APP_SESSION_CACHE_VALIDITY_PERIOD");
        if (strVal != null) {
            try {
                validityPeriod = Long.parseLong(strVal);
            } catch (NumberFormatException ex) {
                if (LAUNCH_TRACING_ENABLED) Trace.trace(this, "APP_SESSION_CACHE_VALIDITY_PERIOD has invalid value");
            }
        }
        // form the timed session cache (will be null if validity period is not positive)
        if (validityPeriod > 0) {
            if (LAUNCH_TRACING_ENABLED) Trace.trace(this, "TimedAppSessionCache has a validity period of " + validityPeriod + " milliseconds");
            this.timedAppSessionCache = new TimedAppSessionCache(validityPeriod);
        } else {
            if (LAUNCH_TRACING_ENABLED) Trace.trace(this, "TimedAppSessionCache disabled");
        }
    }
    
    /**
     * Every accessor except getName and getClientTypeList goes through alive(), so use after
     * dispose() throws IllegalStateException instead of reaching a null facade.
     */
    MPSFarmFacade getFarmFacade() {
        alive();
        return farmFacade;
    }
    
    
    /**
     * @return Returns the globalConfig.
     */
    GlobalConfiguration getGlobalConfig() {
        alive();
        return globalConfig;
    }
    
    /**
     * @return Returns the farmConfig.
     */
    MPSFarmConfig getFarmConfig() {
        alive();
        return farmConfig;
    }
    
    /**
     * @return Returns the environment adaptor.
     */
    StaticEnvironmentAdaptor getStaticAdaptor() {
        alive();
        return env;
    }
    
    /* (non-Javadoc)
     * @see com.pelvaro.wing.core.Source#getName()
     */
    public String getName() {
        return farmConfig.getName();
    }
    
    /* (non-Javadoc)
     * @see com.pelvaro.wing.Disposable#dispose()
     */
    public void dispose() {
        // Setting farmFacade to null is what marks this object as disposed for isAlive(). A second
        // call does nothing.
        if (farmFacade != null) { farmFacade.dispose(); farmFacade = null; }
    }

    /**
     * @return Returns the client type list, calculated from the global configuration.
     */
    List getClientTypeList() {
        return clientTypeList;
    }

    /**
     * Check an access token's validity.
     * 
     * @param token                         The access token
     * @returns                                   Validity status, including expiry so that caches are correct
     * @throws SourceIOException            Transport error or unexpected response
     */
    public AccessTokenValidity checkAccessTokenWithExpiry(AccessToken token) throws SourceIOException {
        alive();
        return farmFacade.checkAccessTokenWithExpiry(token);
    }
    
    
    /** 
     * Gets the account information for a user.
     * 
     * @param logonServers                   A list of interesting logon servers.
     * @return                               Returns a Map of String (logon server name), AccountInformation. May throw a SourceIOException.
     */
    public Map getFullAccountInfo(Collection logonServers) throws SourceIOException {
        alive();
        return farmFacade.getFullAccountInfo(logonServers);
    }
    
    /**
     * Check a SID based identity token's validity.
     * 
     * @param token                         The access token
     * @returns                             Validity status, including if expired and the account name.
     * @throws SourceIOException            Transport error or unexpected response
     */
    public AccessTokenValidity checkAccessTokenWithAccountInfo(SIDBasedToken token) throws SourceIOException {
        alive();
        return farmFacade.checkAccessTokenWithAccountInfo(token);
    }
    
    /**
     * Take a token and update the user's groups and rights. If the source cannot 
     * find the user's names, the function shall throw a SourceIOException.
     * 
     * @param identity   The token to filling in the details on.
     */
    public void fillInUserIdentityInfo(SIDBasedToken identity) throws SourceIOException {
        alive();
        // Any unsuccessful validation result is reported as "UserNotFound", whatever the actual
        // cause.
        if(!farmFacade.fillInUserIdentityInfo(identity).getValidationResult().isSuccess()) {
            throw new SourceIOException("UserNotFound");
        }
    }

    /* (non-Javadoc)
     * @see com.pelvaro.wing.core.Source#changePassword(com.pelvaro.authentication.tokens.AccessToken, java.lang.String, java.lang.String)
     */
    public ChangePasswordResult changePassword(AccessToken token, String oldPassword,
            String newPassword) throws SourceIOException {
        alive();
        return farmFacade.changePassword(token, oldPassword, newPassword);
    }


    /* (non-Javadoc)
     * @see com.pelvaro.wing.core.Source#findResources(com.pelvaro.wing.core.Query, com.pelvaro.wing.core.Context)
     */
    public QueryResult findResources(Query query, Context ctx) throws SourceIOException, AccessTokenException {
        alive();
        
        // If there's no access token, return N/A
        if (ctx.getAccessToken(farmConfig.getName()) == null) {
            return QueryResult.notApplicable();
        }
        
        // Build resources
        ArrayList resources = new ArrayList();
        QueryStatus status = QueryStatus.FULL;
        ResourceConverter converter = new ResourceConverter(this);
        
        // Inspect the query to figure out what resources and properties it wants
        // and what, if anything, we need to query the farm for
        QueryInspectionInfo qii = QueryInspectionInfo.inspectQuery(query, farmConfig.getName());
        
        if (qii.isFarmSelected()) {
            // If we need published items, get them
            if (qii.getPublishedApps() || qii.getPublishedDocs() || qii.getFolders() || qii.getPublishedDesktops()) {
                Vector publishedItems = findPublishedItems(ctx);
                resources.addAll(converter.buildAppAndDocResources(farmConfig, publishedItems, ctx, qii));
            }
            
            // Session resources?
            if (qii.getSessions()) {
                // if there is no specific ID in the query, then we're obviously interested to get
                // a fresh look at the sessions that are available
                if (qii.getSpecificResourceID() == null) {
                    if (LAUNCH_TRACING_ENABLED) Trace.trace(this, "findResources: initial request for reconnectable sessions, clear timed session cache");
                    if (timedAppSessionCache != null) {
                        timedAppSessionCache.remove(ctx.getAccessToken(farmConfig.getName()));
                    }
                }
                
                boolean wantActive = !qii.getDisconnectedSessionsOnly();
                boolean overrideIcaClientname = globalConfig.getOverrideIcaClientname();
                AppSet sessionApps = findReconnectApps(ctx, wantActive, overrideIcaClientname);
                resources.addAll(buildSessionResources(ctx, sessionApps.getApps(), converter));
                
                // leverage the status of the appset query
                if (sessionApps.getStatus().isHigherPrecedenceThan(status)) {
                    status = sessionApps.getStatus();
                }
            }
            
            // add a session control resource if requested
            if (qii.getSessionControl()) {
                resources.add(converter.buildSessionControlResource());
            }
        }
        // Resources are built for everything the inspection selected, then narrowed by the query's
        // own filter. The trace shows the filtered count followed by the unfiltered count.
        Resource[] resArray = query.filter((Resource[]) resources.toArray(new Resource[0]));
        PerfTimer.record("MPSSource.findResources(Done - " + farmConfig.getName() +")");
        if (LAUNCH_TRACING_ENABLED) Trace.trace(this, "Found " + resArray.length + "(" + resources.size() + ") resources for " + query.toString());
        
        return new QueryResult(resArray, status);
    }
    
    /**
     * Get the set of sessions the user can reconnect to, from the session caches or the farm.
     * 
     * @param ctx Context
     * @param wantActive Do we want active sessions as well as disconnected ones? 
     * @param overrideIcaClientname If true, override the client name for reconnection
     * @return The set of reconnectable sessions, each an App entity.
     * @throws SourceIOException, AccessTokenException
     */
    private AppSet findReconnectApps(Context ctx, boolean wantActive, boolean overrideIcaClientname) throws SourceIOException, AccessTokenException {
        // Sessions are looked up in three places in turn: the timed cache keyed by access token,
        // the per-screen session cache, and finally a farm transaction. The first non-null AppSet
        // wins.
        AppSet appSet = null;
        
        // get the reconnectApps, in the following order:
        // 1. from the timed cache
        if (timedAppSessionCache != null) {
            SessionCache sc = timedAppSessionCache.get(ctx.getAccessToken(farmConfig.getName()));
            if (sc != null) {
                appSet = sc.getSessions(wantActive);
                if (appSet != null) {
                    if (LAUNCH_TRACING_ENABLED) Trace.trace(this, "findReconnectApps for user " + 
                            getDebugUserkey(ctx) + " at " + getDebugTime() + " wantActive=" + (wantActive?"true":"false") + " found in TimedSessionCache");
                    return appSet;
                }
            }
        }
        
        // 2. from the permanent session cache
        SessionCache sessionCache = getAppSessionCache(ctx);
        appSet = sessionCache.getSessions(wantActive);

        // if we got no apps then we need to do things properly...
        if (appSet != null) {
            if (LAUNCH_TRACING_ENABLED) Trace.trace(this, "findReconnectApps for user " + 
                    getDebugUserkey(ctx) + " wantActive=" + (wantActive?"true":"false") + " found in AppSessionCache");
            return appSet;
        }
        
        // I suppose we'll have to make an ReconnectApps call...
        AccessToken token = ctx.getAccessToken(farmConfig.getName());
        // The token is read again here because the earlier cache lookups do not require one. With
        // no token, no farm transaction is attempted.
        if (token == null) {
            throw new AccessTokenRequiredException("Access token required to reconnect applications", farmConfig.getName(), this);
        } else {
            try {
                appSet = farmFacade.getReconnectApps(ctx, token, wantActive, overrideIcaClientname);
            } catch (TransactionStatusException tse) {
                // Access-token failures become their specific AccessTokenException, and any other
                // transaction failure is wrapped in a SourceIOException.
                AccessTokenException ex = AccessStatusConverter.convertToException(tse, "Access token exception in reconnect transaction", token, farmConfig.getName(), this, this);
                if (ex != null) throw ex;
                throw new SourceIOException(tse);
            }
        }
        
        // update the cache(s)
        if (LAUNCH_TRACING_ENABLED) Trace.trace(this, "findReconnectApps for user " + 
                getDebugUserkey(ctx) + " at " + getDebugTime() + " wantActive=" + (wantActive?"true":"false") + " adding to session caches");
        sessionCache.setSessions(appSet, wantActive);
        
        // and the timed cache
        if (timedAppSessionCache != null && appSet.getApps().size() > 0) {
            SessionCache sc = new SessionCache();
            sc.setSessions(appSet, wantActive);
            timedAppSessionCache.put(ctx.getAccessToken(farmConfig.getName()), sc);
        }
        
        return appSet;
    }
    
    /**
     * Get the details of all the published applications, and return the data.
     * 
     * @return Vector.                  Each element is an App object, with details.
     * @throws SourceIOException        On any communication-related failure
     * @throws AccessTokenException     On authentication failure using the supplied token
     */
    private Vector findPublishedItems(Context ctx) throws SourceIOException, AccessTokenException {
        AccessToken identity = ctx.getAccessToken(farmConfig.getName());
        if (identity == null) throw new AccessTokenRequiredException("ApplistTransaction needs an access token", getName(), this);
        
        // Create a cache key from the client address, client name and RADE support
        DeviceInfo devi = ctx.getClientDeviceInfo();
        StringBuffer cacheKey = new StringBuffer("");
        cacheKey.append(devi.getAddress(globalConfig.getTrustClientSuppliedAddresses()));
        cacheKey.append(",");
        cacheKey.append(devi.getClientName());

        cacheKey.append(",");
        cacheKey.append(clientTypeList.contains(ClientType.RADE)? "rade" : "not-rade");
        
        AppsCache cache = getAppsCache(ctx);
        Vector apps = cache.getApps(identity, cacheKey.toString());
        int positions[];
        String names[];

        // Check the cache
        if (apps != null) {
            // Was a cache hit
            return apps;
        } else {
            // Needs to create a list of published items
            try {
                apps = farmFacade.findPublishedItemsNoDetails(ctx.getClientDeviceInfo(), identity, ctx.getAccessConditions());
            } catch (TransactionStatusException tse) {
                AccessTokenException ex = AccessStatusConverter.convertToException(tse, "Access token problem in ApplistTransaction", identity, getName(), this, this);
                if (ex != null) throw ex;
                throw new SourceIOException(tse);
            }
            
            // Now we want to get the details for all the apps, and store them against apps
            positions = new int[apps.size()];
            names = new String[apps.size()];
            int namesCount = 0;
            for (int i = 0; i < apps.size(); i++) {
                App app = (App)apps.elementAt(i);
                
                // Check if we already know the details
                App appDetail = detailsCache.getAppDetails(app.getAppName(), app.getSequenceNum());
                
                if (appDetail != null) {
                    app.setDetails(appDetail);
                } else {
                    positions[namesCount] = i;
                    names[namesCount] = app.getAppName();
                    namesCount++;
                }
            }
            
            // Only apps missing from detailsCache are fetched. Because that cache is looked up by
            // name and sequence number, an app whose sequence number changed is fetched again.
            if (namesCount > 0) {
                // Get the app details (e.g. icons)
                Map appDetails = null;
                
                try {
                    appDetails = farmFacade.findPublishedItemDetails(names);
                } catch(TransactionStatusException tse) {
                    throw new SourceIOException("failure requesting icons for applications", tse);
                }
                
                // A reply with fewer entries than requested fails the whole list. The loop below
                // also fails if any single requested name is absent.
                if (appDetails.size() < namesCount) {
                    throw new SourceIOException("The number of app details returned is not " +
                            "the number requested");
                }

                for (int i = 0; i < namesCount; i++) {
                    App app = (App)apps.elementAt(positions[i]);
                    App appDetail = (App) appDetails.get(app.getAppName());
                    
                    if (appDetail != null) {
                        // Merge new details into applist
                        detailsCache.putAppDetails(names[i], appDetail.getSequenceNum(), appDetail);
                        app.setDetails(appDetail);
                    } else {
                        throw new SourceIOException("The details of app " + app.getAppName() + 
                                " were requested, but not returned");
                    }                    
                }
            }
            
            // Store apps in cache
            cache.putApps(identity, cacheKey.toString(), apps);
            return apps;
        }        
    }
    

    /**
     * Find a published item in a vector of published items.
     * 
     * @param ctx           Context
     * @param name          Name of the item to find
     * @return              The App found, or null if absent
     * @throws SourceIOException        On any communication-related failure
     * @throws AccessTokenException     On authentication failure using the supplied token
     */
    private App findPublishedItem(Context ctx, String name) throws SourceIOException, AccessTokenException {
        // This is called once per session. After the first call the list normally comes from the
        // apps cache. Null entries are skipped, and the first app with a matching name is
        // returned.
        Vector apps = findPublishedItems(ctx);       // Find the published items
        Enumeration e = apps.elements();
        
        while (e.hasMoreElements()) {
            App app = (App)e.nextElement();
            
            if (app != null && name.equals(app.getAppName())) {
                return app;
            }
        }
        return null;
    }

    /**
     * Look up each session app in the app list and build a session resource
     * from the session app and its published app.
     * 
     * @param ctx Context
     * @param sessions           Vector of Apps representing sessions
     * @throws AccessTokenException     On authentication failure using the supplied token
     */
    private ArrayList buildSessionResources(Context ctx, Vector sessions, ResourceConverter converter) throws SourceIOException, AccessTokenException {

        ArrayList resources = new ArrayList();
        Enumeration e = sessions.elements();
        
        while (e.hasMoreElements()) {
            App sessionApp = (App) e.nextElement();
            
            App publishedApp = findPublishedItem(ctx, sessionApp.getAppName());
            
            // A session whose app is not in the user's published list is logged and dropped; it is
            // not treated as an error.
            if (publishedApp != null) {
                resources.add(converter.buildSessionResource(sessionApp, publishedApp));
            } else {
                // Couldn't find an app, so log a warning and skip the session
                log(ctx, MessageType.WARNING, STR_SESSION_WITH_NO_APP, "" +
                        sessionApp.getPublisherName() + ":" +
                        sessionApp.getHostIdType() + ":" + 
                        sessionApp.getHostId() + ":" + 
                        sessionApp.getSessionId(), sessionApp.getAppName());
            }
        }
        return resources;
    }

    private String getCacheNamespace() {
        return "Citrix.MPSSource." + farmConfig.getName();
    }
    
    /**
     * Lookup and creation run under a lock on the shared map, so concurrent requests in the same
     * cache scope get one AppsCache. The key is "Citrix.MPSSource.<farm name>.UserAppCache".
     */
    private AppsCache getAppsCache(Context context) {
        Map cache = context.getCache(appCacheType);
        
        StringBuffer key = new StringBuffer(getCacheNamespace());
        key.append(".UserAppCache");

        AppsCache result = null;
        synchronized(cache) {
            result = (AppsCache) cache.get(key.toString());
            if (result == null) {
                result = new AppsCache();
                cache.put(key.toString().intern(), result);
            }
        }
        return result;
    }
    
    /**
     * The session cache lives in the context's screen cache rather than the cache chosen by
     * appCacheType. Its key is "Citrix.MPSSource.<farm name>.UserAppSessionCache".
     */
    private SessionCache getAppSessionCache(Context context) {
        Map cache = context.getScreenCache();
        
        StringBuffer key = new StringBuffer(getCacheNamespace());
        key.append(".UserAppSessionCache");

        SessionCache result = null;
        synchronized(cache) {
            result = (SessionCache) cache.get(key.toString());
            if (result == null) {
                result = new SessionCache();
                cache.put(key.toString(), result);
            }
        }
        return result;
    }

    private String getDebugUsername(Context context) {
        String username = "<unknown>";
        AccessToken newToken = context.getAccessToken(farmConfig.getName());
        if (newToken != null) {
            username = newToken.getUserIdentity();
        }
        return username;
    }

    private String getDebugUserkey(Context context) {
        String userKeyStr = "<null>";
        // makeUserKey may give null, for example when there is no token, which is shown as
        // "<null>".
        UserKey userKey = UserKey.makeUserKey(context.getAccessToken(farmConfig.getName()));
        if (userKey != null) {
            userKeyStr = userKey.toString();
        }
        return userKeyStr;
    }
    
    private String getDebugTime() {
        Date date = new Date();
        SimpleDateFormat f = new SimpleDateFormat("H:mm:ss.SSSS");
        return f.format(date);
    }
    
    /**
     * The message parameters are, in order: user name (or "<unknown>"), the caller's param, and
     * the resource.
     */
    private void log(Context context, MessageType messageType, String loggingKey, Object param, Object resource) {
        env.getDiagnosticLogger().log(this, messageType, new LocalizableString(env.getResourceBundleFactory(RESBUNDLE), loggingKey, new Object[] { 
                getDebugUsername(context), param, resource }));
    }

    /* (non-Javadoc)
     * @see com.pelvaro.wing.Component#getComponentDescription()
     */
    public String getComponentDescription() {
        return DESCRIPTION;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.wing.Component#getComponentVersionMajor()
     */
    public int getComponentVersionMajor() {
        return 3;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.wing.Component#getComponentVersionMinor()
     */
    public int getComponentVersionMinor() {
        return 3;
    }

    /**
     * @see com.pelvaro.wing.Component#getComponentRevision()
     */
    public long getComponentRevision() {
        return 0;
    }

    
    /* (non-Javadoc)
     * @see com.pelvaro.wing.Component#getComponentVendor()
     */
    public String getComponentVendor() {
        return "Citrix Systems Inc.";
    }

    /* (non-Javadoc)
     * @see com.pelvaro.wing.Component#getChildComponents()
     */
    public Component[] getChildComponents() {
        // no childs
        return new Component[0];
    }
    
    private static final String RESBUNDLE = "mpssourceimpl_strings";
    
    // Logging strings
    private static final String STR_SESSION_WITH_NO_APP = "MPSSource.AppData.SessionWithNoApp";
    
    /**
     * Is this object still usable?
     * @return true if usable, false if not
     */
    private boolean isAlive() { return farmFacade != null; }
    
    /**
     * Throw an exception if this object has been disposed.
     */
    private void alive() {
        if (!isAlive()) throw new IllegalStateException("MPSSourceImpl object used after disposal");
    }
}
