package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.AllUserToken;
import com.pelvaro.authentication.tokens.ChangeableSecretToken;
import com.pelvaro.authentication.tokens.GuestToken;
import com.pelvaro.authentication.tokens.MPSAuthTicket;
import com.pelvaro.authentication.tokens.PasswordBasedToken;
import com.pelvaro.authentication.tokens.SIDBasedToken;
import com.pelvaro.wi.util.Trace;
import com.pelvaro.wing.AccessTokenValidity;
import com.pelvaro.wing.DeviceInfo;
import com.pelvaro.wing.Logger;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.RetryRequiredException;
import com.pelvaro.wing.SourceIOException;
import com.pelvaro.wing.SourceUnavailableException;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.ConfigurationException;
import com.pelvaro.wing.config.GlobalConfiguration;
import com.pelvaro.wing.config.MPSAddressingType;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.config.MPSFarmConfig;
import com.pelvaro.wing.core.Context;
import com.pelvaro.wing.core.QueryStatus;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.mpssource.MPSServiceCapabilityType;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.admin.ChangePasswordTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.machinecontrol.MachinePowerOffTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.AccountInfoTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.AddressTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ApplistTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.DisconnectTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.LaunchReferenceTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.LogoffTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ReconnectTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.TicketTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.UserIdentityTransaction;
import com.pelvaro.wing.core.xmlclient.transactions.nfuse.ValidateCredentialsTransaction;
import com.pelvaro.wing.core.xmlclient.types.AddressType;
import com.pelvaro.wing.core.xmlclient.types.App;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.core.xmlclient.util.AccessStatusConverter;
import com.pelvaro.wing.core.xmlclient.util.CapabilitiesDiscoverer;
import com.pelvaro.wing.core.xmlclient.util.NameValuePair;
import com.pelvaro.wing.core.xmlclient.util.Utilities;
import com.pelvaro.wing.types.AccessConditions;
import com.pelvaro.wing.types.AccessTokenValidationResult;
import com.pelvaro.wing.types.Address;
import com.pelvaro.wing.types.ChangePasswordResult;
import com.pelvaro.wing.types.ClientType;
import com.pelvaro.wing.types.ServiceAddress;
import com.pelvaro.wing.util.CtxArrays;
import com.pelvaro.wing.util.LocalizableString;
import com.pelvaro.wing.util.serviceselector.ServicePool;
import com.pelvaro.wing.util.serviceselector.ServiceSelectorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 *!  This class hides the details of Farm Configuration and the actual XML transactions from
 *    those in the core package who need to use MPS Farm.  It handles such things as
 *    failover and load balancing across the farm's XML services.
 */
public class MPSFarmFacade
{
    private MPSFarmConfig farmConfig;
    private GlobalConfiguration globalConfig;
    /**
     * Shared by all requests made through this facade. Each request wraps it in its own
     * MPSServiceSelector.
     */
    private ServicePool servicePool;
    private StaticEnvironmentAdaptor env;
    private IOConfig ioConfig;  // Shared by the transactions

    private Logger logger;

    private String[] clientTypeStrings;

    private boolean allowSessionTransactions; // true when ICA 3.0 clients are configured
    private boolean streaming;  // true when RADE clients are configured


    /**
     * Resource bundle holding every MSGKEY_* message logged by this class.
     */
    public static final String RESBUNDLE = "mpssourceimpl_strings";

    public static final String MSGKEY_XMLSERVICEFAILED = "MPSFarmFacade.XMLService.Log.XmlServiceFailed";
    public static final String MSGKEY_XMLSERVICETRIED = "MPSFarmFacade.XMLService.Log.XmlServiceTried";
    public static final String MSGKEY_ALLXMLSERVICESFAILED = "MPSFarmFacade.XMLService.Log.AllXMLServicesFailed";
    public static final String MSGKEY_PARTIALENUMERATION = "MPSFarmFacade.XMLService.Log.PartialEnumeration";
    public static final String MSGKEY_INVALIDFARMCONFIG = "MPSFarmFacade.Config.Log.InvalidFarmConfig";
    public static final String MSGKEY_CONVERSIONFAILED = "MPSFarmFacade.XMLService.Log.AccessStatusCodeConversionFailed";
    public static final String MSGKEY_LOGINLICENSEFAILED = "MPSFarmFacade.XMLService.Log.LogInLicenseError";
    public static final String MSGKEY_WORKSPACECONTROLNOTLICENSED = "MPSFarmFacade.XMLService.Log.WorkspaceControlNotLicensed";
    public static final String MSGKEY_LAUNCHNOTLICENSED = "MPSFarmFacade.XMLService.Log.LaunchNotLicensed";
    public static final String MSGKEY_FAILED_RETRIEVING_ACCOUNT_INFO = "MPSFarmFacade.XMLService.Log.ErrorRetrievingAccountInfo";

    /** The maximum number of application names that can be looked up in a single request. */
    public static final int MAX_APPNAMES_PER_REQUEST = 10;

    /** True when tracing is enabled on the "Launch"-tag */
    private static final boolean LAUNCH_TRACING_ENABLED = Trace.enabled("Launch");

    //---------------------//
    //!  Public Methods

    /**
     * !  Creates a new farm facade with the specified configuration. The
     * passed-in configuration cannot be null or an
     * IllegalArgumentException is thrown.
     */
    public MPSFarmFacade(final MPSFarmConfig farmConfig,
                         final GlobalConfiguration globalConfig,
                         final StaticEnvironmentAdaptor env,
                         final Logger logger) throws ConfigurationException
    {
        if (farmConfig == null)
        {
            throw new IllegalArgumentException("Farm config must be non-null");
        }
        if (globalConfig == null)
        {
            throw new IllegalArgumentException("Global config must be non-null");
        }
        if (env == null)
        {
            throw new IllegalArgumentException("Environment adaptor must be non-null");
        }
        if (logger == null)
        {
            throw new IllegalArgumentException("Logger must be non-null");
        }

        this.farmConfig = farmConfig;
        this.globalConfig = globalConfig;//!  Global items for timeouts, client types, etc.
        this.env = env;
        this.logger = logger;

        // Useful client Type collections
        final List clientTypes = Arrays.asList(globalConfig.getClientTypes());

        // Get the client type strings for applist transactions:
        // ica30 for ICA 3.0 or RDP clients, rade for RADE clients,
        // and content in every case.
        final List<String> clientTypeNames = new ArrayList<String>(5);
        // Example: configured client types ICA_30 and RADE give {"ica30", "rade", "content"}. RDP
        // alone gives {"ica30", "content"}, and no client types give {"content"}.
        if (clientTypes.contains(ClientType.ICA_30) ||
            clientTypes.contains(ClientType.RDP)) {
            clientTypeNames.add("ica30");
        }
        if (clientTypes.contains(ClientType.RADE)) {
            clientTypeNames.add("rade");
        }
        clientTypeNames.add("content");
        this.clientTypeStrings = clientTypeNames.toArray(new String[0]);

        // Only ICA_30 enables session transactions. An RDP-only setup still lists "ica30"
        // resources, but reconnect, disconnect and logoff do nothing.
        this.allowSessionTransactions = clientTypes.contains(ClientType.ICA_30);
        this.streaming = clientTypes.contains(ClientType.RADE);

        try
        {
            this.ioConfig =
                new IOConfig(globalConfig.getNetworkTimeoutMillis(),
                             globalConfig.getRequestLimitCount(),
                             globalConfig.getSocketPooling(),
                             globalConfig.getNumberOfPooledSockets(),
                             env);

            // Initialize list of services from configured connections to the farm.
            List connections = farmConfig.getConnections();
            // With no connection list, servicePool stays null, and every selector is built over
            // that null pool.
            if(connections != null)
            {
                ArrayList services = new ArrayList(connections.size());
                Iterator connectionConfig_iter = connections.iterator();
                while (connectionConfig_iter.hasNext())
                {
                    MPSConnectionConfig connectionConfig = (MPSConnectionConfig)connectionConfig_iter.next();
                    services.add(new MPSServiceImpl(connectionConfig));
                }

                // Initialize the servicePool.
                ServiceSelectorType selectorType = farmConfig.getUseLoadBalancing()
                    ?   ServiceSelectorType.LOAD_BALANCER
                    :   ServiceSelectorType.FAILOVER;
                this.servicePool = new ServicePool(selectorType,
                                                   services,
                                                   farmConfig.getFailedServerBypassDuration());
            }
        }
        catch(IllegalArgumentException e)
        {
            // Any IllegalArgumentException from building the I/O config, the services or the pool
            // is reported as a ConfigurationException that names the farm.
            throw new ConfigurationException
                (new LocalizableString(env.getResourceBundleFactory(RESBUNDLE),
                                       MSGKEY_INVALIDFARMCONFIG,
                                       farmConfig.getName()));

        }
    }

    /**
     * !  Checks whether the specified token gives access to the farm.
     */

    public AccessTokenValidity checkAccessTokenWithExpiry(final AccessToken token)
        throws SourceIOException
    {
        // Accepts any token type. Servers without separate credential validation are checked with
        // an applist request instead.
        return checkAccessTokenImpl(new MPSAccessTokenCheckWithExpiry("checkAccessTokenWithExpiry", token));
    }

    public AccessTokenValidity checkAccessTokenWithAccountInfo(final SIDBasedToken token)
        throws SourceIOException
    {
        // Fails over past servers lacking credential validation or user identity; it never uses a
        // weaker check.
        return checkAccessTokenImpl(new MPSAccessTokenCheckWithAccountInfo("checkAccessTokenWithAccountInfo", token));
    }

    public AccessTokenValidity fillInUserIdentityInfo(final SIDBasedToken token)
        throws SourceIOException
    {
        // Identity lookup does not check a password, so password tokens must go through the
        // credential-validating path instead.
        if (token instanceof PasswordBasedToken) {
            throw new IllegalArgumentException("PasswordBasedToken cannot be used with this method. Use checkAccessTokenWithAccountInfo instead");
        }

        return checkAccessTokenImpl(new FillInUserIdentityInfo("FillInUserIdentityInfo", token));
    }


    /**
     * !  Retrieves all account information for the specified users.  Names that
     *	  cannot be resolved are logged.
     *
     *	  @param users Names of the users for which account information is
     *						 requested.
     */
    public Map getFullAccountInfo(Collection users)
        throws SourceIOException
    {
        // Stays null until a service answers. A null map means another attempt is made.
        Map mapNameToFullAccountInfo = null;
        
        MPSServiceSelector selector = getServiceSelector();
        
        MPSService server = null;
        // Repeats until one service returns the account map. It ends by throwing
        // SourceUnavailableException when the selector has no service left.
        while(mapNameToFullAccountInfo == null)
        {
            try
            {
                server = selector.getService();
                if(server != null)
                {
                    AccountInfoTransaction transaction = new AccountInfoTransaction(getIOConfig(), server, null, users);

                    transaction.Transact();

                    logAccountLookupErrors(transaction, server.getConnectionConfig().getAddress());
                    
                    // The transaction succeeded
                    mapNameToFullAccountInfo = transaction.getFullAccountInfoMap();
                }
                else
                {
                    logAllXmlServicesFailed(farmConfig.getName());
                    throw new SourceUnavailableException("No XML services available.");
                }
            }
            catch(WireException wireEx)
            {
                wireEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                trace( "getFullAccountInfo - WireException: " + wireEx.getMessage(), wireEx);
                // Unlike the session methods, a 405 or bad-request reply here only marks the
                // service tried, and the next service is asked.
                if(wireEx.isEqual("HttpErrorPacket405") ||
                   wireEx.isEqual("CharlotteErrorBadRequest") )
                {
                    // Same as the case of a TransactionStatusException
                    selector.markTried(server);
                }
                else
                {
                    selector.markFailed(server);
                }
            }
            catch(TransactionStatusException statusEx)
            {
                trace( "getFullAccountInfo - TransactionStatusException: " + statusEx.getMessage(), statusEx);
                statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                selector.markTried(server);
            }
        }
        return mapNameToFullAccountInfo;
    }

    private void logAccountLookupErrors(AccountInfoTransaction transaction, ServiceAddress address)
    {
        List lookupFailures = transaction.getLookupFailures();
        // Nothing is logged when every name resolved.
        if (lookupFailures.isEmpty()) {
            return;
        }
        
        String lineSep = System.getProperty("line.separator");
        StringBuffer userErrorList = new StringBuffer(lineSep);
        
        Iterator pairs = lookupFailures.iterator();
        while (pairs.hasNext()) {
            Object[] pair = (Object[])pairs.next();
            // Each failure entry is an Object[] of at least four elements, and entries 2 and 3 are
            // written as "x (y)". Example: entries "a" and "b" give lineSep + "a (b)" + lineSep,
            // followed by a final lineSep.
            userErrorList.append(pair[2]);
            userErrorList.append(" (");
            userErrorList.append(pair[3]);
            userErrorList.append(")");
            userErrorList.append(lineSep);
        }
        userErrorList.append(lineSep);
        
        // A null address is logged as an empty string rather than failing the lookup.
        String addressString = (address == null)? "" : address.toString();
        
        String [] argList = {addressString, userErrorList.toString()};
        
        Utilities.logEventLogMessage(env, RESBUNDLE, MSGKEY_FAILED_RETRIEVING_ACCOUNT_INFO, argList);
    }
    
    private AccessTokenValidity checkAccessTokenImpl(MPSAccessTokenChecker checker)
        throws SourceIOException
    {
        AccessTokenValidity validity = null;

        // Remember the original exception, since we will be retrying
        // using the next MPS server. This exception will be thrown if we don't
        // have another MPS server to try.
        RuntimeException ex = null;

        // The last retryable failure is kept in ex so SourceUnavailableException can carry it once
        // the services run out. It is still null if the first getService returns nothing.
        MPSServiceSelector selector = getServiceSelector();

        MPSService server = null;
        // Loops until a checker yields a validity. Each pass takes the next service from the
        // selector, and the loop ends by throwing once the selector returns null.
        while(validity == null)
        {

            try
            {
                // Get a service according to the failover/load balancing configuration specified.
                server = selector.getService();

                if(server != null)
                {
                    // A WireException from this call marks the server failed, and a
                    // CharlotteErrorUnspecified status only marks it tried. Both lead to another
                    // attempt.
                    validity = checker.checkAccess(server);
                }
                else
                {
                    // There are no farm servers left for us to use.  Throw
                    // the exception further upstream.
                    logAllXmlServicesFailed(farmConfig.getName());

                    // Pass the original exception if any.
                    throw new SourceUnavailableException("No XML services available", ex);
                }
            }
            catch(WireException wireEx)
            {
                trace( checker.getMethodName() + " - WireException: " + wireEx.getMessage(), wireEx);

                // Save the original exception.
                ex = wireEx;

                // Try logging in to the next MPS, if there are any.
                selector.markFailed(server);

                logException(server.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);
            }
            catch(TransactionStatusException statusEx)
            {
                trace( checker.getMethodName() + " - TransactionStatusException: " + statusEx.getMessage(), statusEx);
                // We want to retry on other MPSs only when
                // we got an unexpected error.
                if( statusEx.isEqual("CharlotteErrorUnspecified") )
                {
                    // Save the original exception.
                    ex = statusEx;

                    // Try logging in to the next MPS, if there are any.
                    selector.markTried(server);

                    logException(server.getConnectionConfig(), statusEx, MSGKEY_XMLSERVICETRIED, env);
                }
                else
                {
                    // Any other status is taken as the farm's answer about the token, so no other
                    // server is asked.
                    validity = checker.catchTransactionStatusException(statusEx);
                }
            }
        }

        // Reset the selector, so that it can start with a blank slate for the next request.
        selector.clearTriedServices();

        return validity;
    }

    /**
     * !  Changes a user's password; if successful, updates the 'secret' within the
     *    AccessToken. If unsuccessful, the secret within the AccessToken will be
     *    unchanged.
     */
    public ChangePasswordResult changePassword(final AccessToken token,
                                               final String oldPassword,
                                               final String newPassword) throws SourceIOException
    {
        ChangePasswordResult result = ChangePasswordResult.UNKNOWN_FAILURE;
        MPSServiceSelector selector = getServiceSelector();

        MPSService server = null;
        try
        {
            // If the token is not a Password Based Token then internal Changing
            // Password does not need to be implemented
            if(! (token instanceof PasswordBasedToken))
            {
                // Non-password tokens and a mismatched old password both return without contacting
                // any server.
                return ChangePasswordResult.USER_OR_OLD_INVALID;
            }

            // Do the old passwords match ?
            if(! ( (PasswordBasedToken) token).getPassword().equals(oldPassword))
            {
                return ChangePasswordResult.USER_OR_OLD_INVALID;
            }

            // Transact...
            server = selector.getService();
            // Only one service is used, and a failure is not retried on another server.
            if(server == null)
            {
                throw new SourceUnavailableException("No XML services available.");
            }

            ChangePasswordTransaction transaction =
                new ChangePasswordTransaction
                    (getIOConfig(), token, oldPassword, newPassword,
                     server.getConnectionConfig());
            transaction.Transact();

            // The token's secret changes only after Transact returns, and only for a
            // ChangeableSecretToken. On any failure it keeps the old secret.
            result = ChangePasswordResult.SUCCESS;

            // Reset the password of the token to the new password
            if(token instanceof ChangeableSecretToken)
            {
                ((ChangeableSecretToken) token).setSecret(newPassword);
            }
        }
        catch(WireException wireEx)
        {
            wireEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
            trace( "changePassword - WireException: " + wireEx.getMessage(), wireEx);
            // We can't make use any other MPS in the farm for changing password.
            throw new SourceIOException(wireEx);
        }
        catch(TransactionStatusException statusEx)
        {
            trace( "changePassword - TransactionStatusException: " + statusEx.getMessage(), statusEx);
            // The three recognised password errors are returned as results without logging. Any
            // other status is logged and reported as UNKNOWN_FAILURE.
            if( statusEx.isEqual("ChangePasswordOldInvalid") )
            {
                result = ChangePasswordResult.USER_OR_OLD_INVALID;
            }
            else if(statusEx.isEqual("ChangePasswordNewInvalid"))
            {
                result = ChangePasswordResult.NEW_INVALID;
            }
            else if(statusEx.isEqual("ChangePasswordConsistencyCheck"))
            {
                result = ChangePasswordResult.FAILED_CONSISTENCY_CHECK;
            }
            else
            {
                result = ChangePasswordResult.UNKNOWN_FAILURE;
                statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
            }
        }

        return result;
    }

    /**
     * Finds the resources to reconnect for the given user.
     */
    public AppSet getReconnectApps(Context context,
                                   AccessToken token,
                                   boolean getData,
                                   boolean getTickets)
        throws SourceIOException, TransactionStatusException
    {
        boolean done = false;
        boolean succeeded = false;
        RuntimeException ex = null;
        ReconnectTransaction transaction = null;
        MPSServiceSelector selector = getServiceSelector();
        QueryStatus status = QueryStatus.FULL;

        if(token == null)
        {
            throw new IllegalArgumentException("AccessToken must be non-null to reconnect apps");
        }

        // No Guest Users. This should be handled by the calling layer
        if(token instanceof GuestToken)
        {
            // Guests get an empty, complete result without contacting the farm.
            return new AppSet(new Vector(), QueryStatus.FULL);
        }

        // Session transactions are only allowed on ICA clients.
        if(allowSessionTransactions)
        {
            while(! done)
            {
                MPSService server = null;

                try
                {
                    server = selector.getService();
                    if(server != null)
                    {
                        // We need to grab the clientName for the query.
                        DeviceInfo clientDeviceInfo = context.getClientDeviceInfo();
                        String clientName = clientDeviceInfo.getClientName();

                        //
                        // Get the capabilities for this server
                        //
                        CapabilitiesDiscoverer.discoverCapabilities(server, getIOConfig());

                        // A server without launch-reference support always gets tickets requested,
                        // whatever getTickets says.
                        boolean skipLaunchRefs = ! server.hasCapability(MPSServiceCapabilityType.LAUNCH_REFERENCE);

                        transaction = new ReconnectTransaction(getIOConfig(),
                                                               server,
                                                               token,
                                                               clientName,
                                                               "ica30",
                                                               "all",
                                                               getData,
                                                               getTickets || skipLaunchRefs);
                        transaction.setAccessConditions(context.getAccessConditions());


                        transaction.Transact();

                        succeeded = true;
                        done = true;
                    }
                    else
                    {
                        // We've run out of options.
                        logAllXmlServicesFailed(farmConfig.getName());
                        throw new SourceUnavailableException("No XML services available", ex);
                    }
                }
                catch(WireException wireEx)
                {
                    trace( "getReconnectApps - WireException: " + wireEx.getMessage(), wireEx);

                    // A 405 or bad-request reply is taken to fail on every server. The loop stops
                    // with PARTIAL_PERSISTENT and an empty result, and no other server is asked.
                    if( wireEx.isEqual("HttpErrorPacket405") ||
                        wireEx.isEqual("CharlotteErrorBadRequest") )
                    {
                        // We can't use this server either.
                        done = true;

                        // This is a persistent error, so it will fail from other MPSs as well.
                        status = QueryStatus.PARTIAL_PERSISTENT;

                        wireEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                    }
                    else
                    {
                        // Try logging in to the next MPS, if there are any.

                        // Save the original exception.
                        ex = wireEx;

                        selector.markFailed(server);

                        logException(server.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);
                    }
                }
                catch(TransactionStatusException statusEx)
                {
                    trace( "getReconnectApps - TransactionStatusException: " + statusEx.getMessage(), statusEx);

                    // We want to retry on other MPSs only when
                    // we got an unexpected error.
                    if( statusEx.isEqual("WorkspaceControlNotTrusted") )
                    {
                        // We can't use this server either.
                        done = true;

                        // This is a persistent error, so it will fail from other MPSs as well.
                        status = QueryStatus.PARTIAL_PERSISTENT;

                        statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);

                    }
                    else if(statusEx.isEqual("NotLicensed"))
                    {
                        // We can't use this server.
                        done = true;

                        // This is a persistent error, so it will fail from other MPSs as well.
                        status = QueryStatus.PARTIAL_PERSISTENT;


                        logWorkspaceControlNotLicensed(server.getConnectionConfig(), statusEx.getRequestClass(), env);
                    }
                    else if(statusEx.isEqual("CharlotteErrorUnspecified"))
                    {
                        // Save the original exception.
                        ex = statusEx;

                        // Try logging in to the next MPS, if there are any.
                        selector.markTried(server);

                        logException(server.getConnectionConfig(), statusEx, MSGKEY_XMLSERVICETRIED, env);
                    }
                    else if(statusEx.isEqual("CharlotteErrorCredentialsMustChange"))
                    {
                        // The token's password is marked expired before rethrowing, so the caller
                        // can prompt for a change.
                        setPasswordExpired(token);
                        throw statusEx;
                    }
                    else
                    {
                        statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                        throw statusEx;
                    }
                }
            }
            // Reset the selector, so that it can start with a blank slate for
            // the next transaction.
            selector.clearTriedServices();
            // The succeeded check is needed because a failed attempt still leaves a transaction
            // assigned. Its data is read only from the attempt that completed.
            if (succeeded && transaction.getWorkspaceControlPartialFailure())
            {
                // One of the applications failed to be reconnected.
                status = QueryStatus.PARTIAL_TEMPORARY;
            }            
            if (succeeded)
            {
                return new AppSet(transaction.getReconnectAppData(), status);
            }
            else
            {
                return new AppSet(new Vector(0), status);
            }
        }
        // Without ICA 3.0 clients configured, the result is always empty with FULL status.
        return new AppSet(new Vector(0), status);
    }

    /**
     *!	Gets an address for a given application name.
     *
     *  @retryKey the retry key from a previous launch attempt, if any.
     */
    public AddressInfoAndMPSService getAddress(Context context,
                                               AccessToken token,
                                               String nameToResolve,
                                               String clientName,
                                               boolean alternate,
                                               MPSAddressingType addressingType,
                                               String resourceFriendlyName,
                                               String hostId, String hostIdType,
                                               String sessionId,
                                               NameValuePair[] clientCookies,
                                               String clientType,
                                               String retryKey)
        throws SourceIOException, TransactionStatusException
    {
        String ticketId = null;
        String sslRelayAddress = null;
        AddressType sslRelayAddressType = null;
        String cgpAddress = null;
        AddressType cgpAddressType = null;

        // New address results
        String serverAddress = null;
        AddressType serverAddressType = null;


        MPSServiceSelector selector = getServiceSelector();

        boolean done = false;
        RuntimeException ex = null;
        MPSService server = null;

        if (token == null)
        {
            throw new IllegalArgumentException( "Access token required to launch get application launch server");
        }

        while(! done)
        {

            try
            {
                server = selector.getService();
                if(server != null)
                {
                    // Everything should work with the current server.
                    AddressTransaction transaction = new AddressTransaction
                        (getIOConfig(), server, addressingType.toString());

                    transaction.setAccessConditions(context.getAccessConditions());
                    transaction.setAccessToken(token);
                    transaction.setAlternate(alternate);
                    transaction.setClientName(clientName);
                    transaction.setNameToResolve(nameToResolve);
                    transaction.setNoLoadBiasFlag(globalConfig.isNoLoadBias());
                    transaction.setResourceFriendlyName(resourceFriendlyName);

                    boolean trustClientAddresses = globalConfig.getTrustClientSuppliedAddresses();
                    DeviceInfo clientDeviceInfo = context.getClientDeviceInfo();
                    Address anAddress = clientDeviceInfo.getAddress(trustClientAddresses);
                    // The client address is sent only when the device info yields one and its type
                    // maps to an AddressType. Client-supplied addresses are used only if the
                    // global config trusts them.
                    if(anAddress !=  null)
                    {
                        AddressType addressType = AddressType.convert(anAddress.getType());
                        if(addressType != null)
                        {
                            transaction.setClientAddress(anAddress.toString());
                            transaction.setClientAddressType(addressType.toString());
                        }
                    }

                    transaction.setHostId(hostId);
                    transaction.setHostIdType(hostIdType);
                    transaction.setSessionId(sessionId);
                    transaction.setClientCookies(clientCookies);

                    transaction.setClientType(clientType);
                    transaction.setRetryKey(retryKey);

                    // This transaction returns address information.
                    transaction.Transact();

                    ticketId = transaction.getTicketTag();

                    // Some clients may require SSLRelay information
                    sslRelayAddress = transaction.getSSLRelayAddress();
                    sslRelayAddressType = transaction.getSSLRelayAddressType();

                    // Server address, and the CGP address and type
                    serverAddress = transaction.getServerAddress();
                    serverAddressType = transaction.getServerAddressType();
                    cgpAddress = transaction.getCGPAddress();
                    cgpAddressType = transaction.getCGPAddressType();

                    done = true;
                }
                else
                {
                    // We've run out of options.
                    logAllXmlServicesFailed(farmConfig.getName());
                    throw new SourceUnavailableException("No XML services available", ex);
                }
            }
            catch(WireException wireEx)
            {
                trace( "getAddress - WireException: " + wireEx.getMessage(), wireEx);
                 // Save the original exception.
                ex = wireEx;
                selector.markFailed(server);
                logException(server.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);
            }
            catch(TransactionStatusException statusEx)
            {
                trace( "getAddress - TransactionStatusException: " + statusEx.getMessage(), statusEx);

                // Only CharlotteErrorUnspecified moves on to another service. Every other status
                // below ends the request.
                if( statusEx.isEqual("CharlotteErrorUnspecified"))
                {
                    // Undefined error -- store the exception
                    // and try another MPS.
                    ex = statusEx;
                    selector.markTried(server);
                    logException(server.getConnectionConfig(), statusEx, MSGKEY_XMLSERVICETRIED, env);
                }
                else if(statusEx.isEqual("CharlotteErrorCredentialsMustChange"))
                {
                    // credentialsmustchange is an exceptional case.
                    setPasswordExpired(token);
                    throw statusEx;
                }
                else if(statusEx.isEqual("Disallowed"))
                {
                    // User not allowed to access resource.
                    throw statusEx;
                }
				else if(statusEx.isEqual("RetryRequired"))
				{
					// The hint, reason and key are copied from the status. The key is what a later
					// call passes back as retryKey.
					RetryRequiredException retryReq = new RetryRequiredException(statusEx);

					// Get any additional properties associated with the exception.
					Integer i = (Integer)statusEx.getProperty("RetryDelayHint");
					// The delay hint is optional and is set only when present. The reason and key
					// are passed on even when null.
					if (i != null)
					{
						retryReq.setRetryDelayHint(i.intValue());
					}

					String s = (String)statusEx.getProperty("RetryReason");
					retryReq.setRetryReason(s);

					s = (String)statusEx.getProperty("RetryKey");
					retryReq.setRetryKey(s);

					throw retryReq;
				}
                else if(statusEx.isEqual("NotLicensed"))
                {
                    // A licensing failure would repeat on every server, so it is logged with the
                    // resource name and thrown at once.
                    logLaunchingNotLicensed(resourceFriendlyName, server.getConnectionConfig(), statusEx.getRequestClass(), env);

                    // Can't use any other server; throw the exception
                    throw statusEx;
                }
                else
                {
                    // If you get here, the MPS really screwed up.
                    // Nothing to do for it.
                    statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                    throw statusEx;
                }
            }
        }

        // Reset the selector, so that it can start with a blank slate for the next request.
        selector.clearTriedServices();

        // Copy the address information from the transaction
        AddressInfo info = new AddressInfo(serverAddress, serverAddressType,        // Server address
                                           sslRelayAddress, sslRelayAddressType,
                                           ticketId, cgpAddress, cgpAddressType,
                                           server.getConnectionConfig());
        // The service that produced the address is returned with it, so getLaunchRef and getTicket
        // can go to that same service.
        return new AddressInfoAndMPSService(info, server);
    }

    /**
     *!	Gets a launch reference from the given service, or null if the
     *  service does not support launch references.
     */
    public String getLaunchRef
        (Context context, String launchType, String ticketTag, int timeToLive,
         String deviceIdentifier, AccessToken token, MPSService service)
        throws SourceIOException, TransactionStatusException
    {
        String launchRef = null;

        try
        {
            if(service == null)
            {
                throw new SourceUnavailableException("No XML services available.");
            }

            // Capabilities are fetched first because they decide whether a launch reference can be
            // requested at all.
            CapabilitiesDiscoverer.discoverCapabilities(service, getIOConfig());

            // If there's no LaunchReference, just return null as though we did a
            // successful transaction without finding anything.
            if (service.hasCapability(MPSServiceCapabilityType.LAUNCH_REFERENCE))
            {
                LaunchReferenceTransaction transaction = new LaunchReferenceTransaction
                    (getIOConfig(), service);
                transaction.setLaunchType
                    (launchType);
                transaction.setTicketTag(ticketTag);
                transaction.setTimeToLive(timeToLive);
                transaction.setDeviceIdentifier(deviceIdentifier);
                transaction.setAccessToken(token);
                transaction.setAccessConditions(context.getAccessConditions());
                transaction.Transact();
                launchRef = transaction.getLaunchReference();
            }
        }
        catch(WireException wireEx)
        {
            trace( "getLaunchRef - WireException: " + wireEx.getMessage(), wireEx);

            // No other service is tried; the service is only marked failed on a fresh selector
            // over the shared pool before the error is raised.
            getServiceSelector().markFailed(service);
            logException(service.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);

            // We can't use any other server -- throw exception to farm
            throw new SourceIOException(wireEx);
        }
        catch(TransactionStatusException statusEx)
        {
            trace( "getLaunchRef - TransactionStatusException: " + statusEx.getMessage(), statusEx);

            if(statusEx.isEqual("CharlotteErrorCredentialsMustChange"))
            {
                // credentialsmustchange is an exceptional case.
                setPasswordExpired(token);
            }
            else
            {
                statusEx.logException(service.getConnectionConfig().getFormattedAddress(), env);
            }

            // Nothing more to do for it.
            throw statusEx;
        }

        return launchRef;
    }

    /**
     *!	Gets a ticket for the given ticket tag.
     *
     *  @service A specific MPSService object to use for the call.  If a
     *           specific value has been calculated during a previous MPS
     *           call (e.g. GetLaunchRef) then this may be passed in as the
     *           same value should in fact be used for this call.
     */
    public MPSAuthTicket getTicket(Context context,
                                   AccessToken token,
                                   String ticketType,
                                   String ticketTag,
                                   int timeToLive,
                                   String launchRef,
                                   MPSService service)
        throws SourceIOException, TransactionStatusException
    {
        MPSAuthTicket ticket = null;

        if (token == null)
        {
            throw new IllegalArgumentException("Access token required to get a ticket");
        }


        try
        {
            if(service == null)
            {
                logAllXmlServicesFailed(farmConfig.getName());
                throw new SourceUnavailableException("No XML services available", null);
            }

            // Grab the ticket.
            TicketTransaction transaction = new TicketTransaction(getIOConfig(),
                                                                  service);
            transaction.setAccessToken(token);
            transaction.setTicketTag(ticketTag);
            transaction.setTicketType(ticketType);
            transaction.setTimeToLive(timeToLive);
            transaction.setLaunchReference(launchRef);
            transaction.setAccessConditions(context.getAccessConditions());
            transaction.Transact();
            ticket = transaction.getTicket();
        }
        catch(WireException wireEx)
        {
            trace( "getTicket - WireException: " + wireEx.getMessage(), wireEx);

            getServiceSelector().markFailed(service);
            logException(service.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);

            // We can't use any other server -- throw exception to farm
            throw new SourceIOException(wireEx);
        }
        catch(TransactionStatusException statusEx)
        {
            trace( "getTicket - TransactionStatusException: " + statusEx.getMessage(), statusEx);

            // The ticket is tied to the given service, so even an unspecified error is only logged
            // and rethrown. No other service is tried.
            if( statusEx.isEqual("CharlotteErrorCredentialsMustChange") )
            {
                // credentialsmustchange is an exceptional case.
                setPasswordExpired(token);
            }
            else if( statusEx.isEqual("CharlotteErrorUnspecified") )
            {
                logException(service.getConnectionConfig(), statusEx, MSGKEY_XMLSERVICETRIED, env);
            }
            else
            {
                statusEx.logException(service.getConnectionConfig().getFormattedAddress(), env);
            }
            throw statusEx;
        }

        return ticket;
    }

    /**
     *!	Performs a disconnect on all ICA sessions for this user on this client.
     *  @forceClientName If this is true, always sends the client name
     *                   in the transaction
     */
    public boolean disconnectSessions
        (Context context, AccessToken token, boolean forceClientName)
        throws SourceIOException, TransactionStatusException
    {
        boolean result = false;
        boolean done = false;
        RuntimeException ex = null;
        MPSServiceSelector selector = getServiceSelector();
        MPSService server = null;

        if (token == null)
        {
            throw new IllegalArgumentException("Access token required to disconnect sessions");
        }

        // Session transactions are only allowed on ICA clients.
        if(!allowSessionTransactions)
        {
            // Returns false without contacting the farm when ICA 3.0 clients are not configured.
            return false;
        }

        while(! done)
        {

            try
            {
                server = selector.getService();
                if(server != null)
		{
                    // We need to grab the clientName for the query.
                    String clientName = "";

                    CapabilitiesDiscoverer.discoverCapabilities(server, getIOConfig());

                    // The client name is sent empty unless the caller forces it or the server
                    // supports launch references.
                    if (forceClientName ||
                        server.hasCapability(MPSServiceCapabilityType.LAUNCH_REFERENCE))
                    {
                        DeviceInfo clientDeviceInfo = context.getClientDeviceInfo();
	                clientName = clientDeviceInfo.getClientName();
                    }

                    DisconnectTransaction transaction =
                    new DisconnectTransaction(getIOConfig(), server, token,
                                              clientName, "ica30", "all",
                                              forceClientName);
                    transaction.setAccessConditions(context.getAccessConditions());

                    // Tickets and tags cached for this user and farm are sent for invalidation
                    // along with the disconnect. With no cache, none are sent.
                    TicketCache cache = TicketCache.getTicketCache
                        (context.getUserEnvironment(), farmConfig.getName(), token);
                    if(cache != null)
                    {
                        transaction.setTicketsAndTagsToInvalidate(cache.getTicketsAndTags());
                    }

                    transaction.Transact();
                    // True only after a transaction has completed.
                    result = true;
                    done = true;
                }
		else
                {
                    // We've run out of options.
                    logAllXmlServicesFailed(farmConfig.getName());
                    throw new SourceUnavailableException("No XML services available", ex);
                }
            }
            catch(WireException wireEx)
            {
                trace( "disconnectSessions - WireException: " + wireEx.getMessage(), wireEx);

                // These errors end the request and return false without throwing and without
                // trying another server.
                if( wireEx.isEqual("HttpErrorPacket405") ||
                    wireEx.isEqual("CharlotteErrorBadRequest") )
                {
                    // We can't use this server either.
                    done = true;
                    wireEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                }
                else
                {
                    // Try logging in to the next MPS, if there are any.
                    ex = wireEx;
                    selector.markFailed(server);
                    logException(server.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);
                }
            }
            catch(TransactionStatusException statusEx)
            {
                trace( "disconnectSessions - TransactionStatusException: " + statusEx.getMessage(), statusEx);
	        if( statusEx.isEqual("WorkspaceControlNotTrusted") )
                {
                    // We can't use this server either.
                    done = true;

                    statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                }
                else if(statusEx.isEqual("NotLicensed"))
                {
                    // We can't use this server either.
                    done = true;
                    logWorkspaceControlNotLicensed(server.getConnectionConfig(), statusEx.getRequestClass(), env);
                }
                else if(statusEx.isEqual("CharlotteErrorUnspecified"))
                {
                    // Undefined error -- store the exception and try another MPS.
                    ex = statusEx;
                    selector.markTried(server);
                    logException(server.getConnectionConfig(), statusEx, MSGKEY_XMLSERVICETRIED, env);
                }
                else if(statusEx.isEqual("CharlotteErrorCredentialsMustChange"))
                {
                    // The password is marked expired and the method returns false instead of
                    // throwing.
                    setPasswordExpired(token);
                    done = true;
                }
                else
                {
                    // If you get here, the MPS really screwed up.  Nothing to do for it.
                    statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                    throw statusEx;
                }
            }
        }

        // Reset the selector, so that it can start with a blank slate for the next request.
        selector.clearTriedServices();

        return result;
    }

    /**
     *!	Performs a logoff on all ICA sessions for this user on this client.
     *  @forceLogoff If this is true, always sends the client name
     *               in the transaction
     */
    public boolean logoffSessions
    (Context context, AccessToken token, boolean forceLogoff)
    throws SourceIOException, TransactionStatusException
    {
        boolean result = false;
        boolean done = false;
        RuntimeException ex = null;
        MPSServiceSelector selector = getServiceSelector();
        
        // See which client wants to ask the MPS to log off this user
        DeviceInfo clientDeviceInfo = context.getClientDeviceInfo();
        // The client name is read before the token and client-type checks, and it is always sent
        // in the logoff.
        final String clientName = clientDeviceInfo.getClientName();
        trace("logoffApplications: clientName=" + clientName);
        
        if (token == null) {
            throw new IllegalArgumentException("Access token required to logoff sessions");
        }
        
        // Session transactions are only allowed on ICA clients.
        if (!allowSessionTransactions) {
            return false;
        }
        
        while (!done) {
            MPSService server = null;
            try {
                server = selector.getService();
                trace("logoffApplications: server=" + server);
                if (server != null) {
                    CapabilitiesDiscoverer.discoverCapabilities(server, getIOConfig());
                    boolean skipLaunchRefs = !server.hasCapability(MPSServiceCapabilityType.LAUNCH_REFERENCE);
                    
                    // Servers without launch-reference support always get the force flag set, even
                    // when forceLogoff is false.
                    LogoffTransaction transaction =
                    new LogoffTransaction(getIOConfig(), server, token,
                                          clientName, "ica30", "all",
                                          forceLogoff|| skipLaunchRefs);
                    transaction.setAccessConditions(context.getAccessConditions());
                    
                    TicketCache cache = TicketCache.getTicketCache
                    (context.getUserEnvironment(), farmConfig.getName(), token);
                    if (cache != null) {
                        transaction.setTicketsAndTagsToInvalidate(cache.getTicketsAndTags());
                    }
                    
                    transaction.Transact();
                    result = true;
                    done = true;
                } else {
                    // We've run out of options.
                    logAllXmlServicesFailed(farmConfig.getName());
                    throw new SourceUnavailableException("No XML services available", ex);
                }
            } catch (WireException wireEx) {
                trace("logoffSessions - WireException: " + wireEx.getMessage(), wireEx);
                
                if (wireEx.isEqual("HttpErrorPacket405") ||
                    wireEx.isEqual("CharlotteErrorBadRequest")) {
                    // We can't use this server either.
                    done = true;
                    wireEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                } else {
                    // Try logging in to the next MPS, if there are any.
                    ex = wireEx;
                    selector.markFailed(server);
                    logException(server.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);
                }
            } catch (TransactionStatusException statusEx) {
                trace("logoffSessions - TransactionStatusException: " + statusEx.getMessage(), statusEx);
                // Same outcome rules as disconnectSessions: trust, licence, 405 and bad-request
                // errors return false, and only unspecified or transport errors move on to another
                // server.
                if (statusEx.isEqual("WorkspaceControlNotTrusted")) {
                    // We can't use this server either.
                    done = true;
                    statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                } else if (statusEx.isEqual("NotLicensed")) {
                    // We can't use this server either.
                    done = true;
                    logWorkspaceControlNotLicensed(server.getConnectionConfig(), statusEx.getRequestClass(), env);
                } else if (statusEx.isEqual("CharlotteErrorUnspecified")) {
                    // Undefined error -- store the exception and try another MPS.
                    ex = statusEx;
                    selector.markTried(server);
                    logException(server.getConnectionConfig(), statusEx, MSGKEY_XMLSERVICETRIED, env);
                } else if (statusEx.isEqual("CharlotteErrorCredentialsMustChange")) {
                    setPasswordExpired(token);
                    done = true;
                } else {
                    // If you get here, the MPS really screwed up.  Nothing to do for it.
                    statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                    throw statusEx;
                }
            }
        }
        
        // Reset the selector, so that it can start with a blank slate for the next request.
        selector.clearTriedServices();
        
        return result;
    }

    public void powerOffDesktop(Context context,
                                AccessToken token, 
                                String machineName,
                                String desktopDisplayName)
                throws SourceIOException, TransactionStatusException
    {
        boolean done = false;
        RuntimeException ex = null;
        MPSService server = null;
        MPSServiceSelector selector = getServiceSelector();

        if (token == null)
        {
            throw new IllegalArgumentException("AccessToken is required to power off desktop");
        }

        while (!done)
        {
            try
            {
                server = selector.getService();
                if (server != null)
                {
                    // Each attempt builds a fresh transaction for the service currently chosen.
                    MachinePowerOffTransaction t = new MachinePowerOffTransaction(getIOConfig(), token, server);
                    t.setAccessConditions(context.getAccessConditions());
                    t.setMachineName(machineName);
                    t.setDesktopDisplayName(desktopDisplayName);
                    
                    t.Transact();
                    done = true;
                }
                else
                {
                    logAllXmlServicesFailed(farmConfig.getName());
                    throw new SourceUnavailableException("No XML services available", ex);
                }
            } catch (WireException wireEx)
            {
                trace( "powerOffDesktop - WireException: " + wireEx.getMessage(), wireEx);

                ex = wireEx;
                selector.markFailed(server);
                logException(server.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);
            } catch (TransactionStatusException statusEx)
            {
                trace( "powerOffDesktop - TransactionStatusException: " + statusEx.getMessage(), statusEx);
                // Only transport failures and unspecified errors move on to another server. Every
                // other status, including an expired credential, is logged and thrown.
                if( statusEx.isEqual("CharlotteErrorUnspecified"))
                {
                    // Undefined error -- store the exception and try another MPS.
                    ex = statusEx;
                    selector.markTried(server);
                    logException(server.getConnectionConfig(), statusEx, MSGKEY_XMLSERVICETRIED, env);
                }
                else 
                {
                    statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                    throw statusEx;
                }
            }
        }
        // Reset the selector, so that it can start with a blank slate for the next request.
        selector.clearTriedServices();
    }

    /**
     *	 Finds all resources, returning only flattened names without details.
     *	 @return a vector of App's.
     */

    public Vector findPublishedItemsNoDetails(DeviceInfo clientInfo,
                                              AccessToken token,
                                              AccessConditions conditions)
        throws SourceIOException, TransactionStatusException
    {
        ApplistTransaction transaction = null;
        boolean done = false;
        RuntimeException ex = null;
        Vector apps = null;
        MPSServiceSelector selector = getServiceSelector();

        if (token == null)
        {
            throw new IllegalArgumentException("Access token required to find published resources");
        }

        MPSService server = null;
        while(! done)
        {
            try
            {
                server = selector.getService();
                if(server != null)
                {
                    // Lists resources for the caller's own token, so the result reflects that
                    // user's access.
                    transaction = new ApplistTransaction(getIOConfig(), token, server);

                    // Set up the outputsetters with the attributes that match the clientType.

                    transaction.setClientTypes(clientTypeStrings);

                    // Include all server types.

                    transaction.setServerType("all");

                    // Always ask for the "rade-offline-mode" flag for streaming clients
                    if (streaming)
                    {
                        // This attribute is asked for only when RADE clients are configured.
                        // "permissions" below is always asked for.
                        transaction.addDesiredAttribute("rade-offline-mode");
                    }

                    transaction.setAccessConditions(conditions);

                    transaction.addDesiredAttribute("permissions");

                    Address clientAddress = clientInfo.getAddress(globalConfig.getTrustClientSuppliedAddresses());
                    String clientName = clientInfo.getClientName();

                    transaction.setClientName(clientName);

                    if(clientAddress != null)
                    {
                        AddressType clientAddressType =
                            AddressType.convert(clientAddress.getType());

                        if(clientAddressType != null)
                        {
                            transaction.setClientAddress(clientAddress.toString());
                            transaction.setClientAddressType(clientAddressType.toString());
                        }
                    }

                    // Once this returns, the loop ends and the app data is read from this
                    // transaction.
                    transaction.Transact();

                    done = true;

                }
                else
                {
                    // We've run out of options.
                    logAllXmlServicesFailed(farmConfig.getName());
                    throw new SourceUnavailableException("No XML services available", ex);
                }
            }
            catch(WireException wireEx)
            {
                trace( "findPublishedItemsNoDetails - WireException: " + wireEx.getMessage(), wireEx);

                ex = wireEx;
                selector.markFailed(server);
                logException(server.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);
            }
            catch(TransactionStatusException statusEx)
            {
                trace( "findPublishedItemsNoDetails - TransactionStatusException: " + statusEx.getMessage(), statusEx);
                if( statusEx.isEqual("CharlotteErrorUnspecified"))
                {
                    // Undefined error -- store the exception and try another MPS.
                    ex = statusEx;
                    selector.markTried(server);
                    logException(server.getConnectionConfig(), statusEx, MSGKEY_XMLSERVICETRIED, env);
                }
                else if(statusEx.isEqual("CharlotteErrorCredentialsMustChange"))
                {
                    // credentialsmustchange is an exceptional case.
                    setPasswordExpired(token);
                    throw statusEx;
                }
                else
                {
                    // If you get here, the MPS really screwed up.  Nothing to do for it.
                    statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                    throw statusEx;
                }
            }
        }
        // Reset the selector, so that it can start with a blank slate for the next request.
        selector.clearTriedServices();

        // The loop exits normally only after a successful Transact, so this transaction is the one
        // that completed.
        apps = transaction.getAppData();
        int numBadApps = transaction.getNumBadApps();
        // Example: 8 apps returned and 2 bad ones log "2" out of "10". A null app vector is
        // returned as is, with no log.
        if (apps != null && numBadApps > 0)
        {
            logPartialEnumeration(apps.size(), numBadApps);
        }

        return apps;
    }

    /**
     *    Finds the given resources, returning apps details.
     *    Requests details for at most MAX_APPNAMES_PER_REQUEST resources at a time.
     *    @return a map of flattened name to App.
     */
    public Map findPublishedItemDetails(String[] flattenedNames)
            throws SourceIOException, TransactionStatusException
    {
        if (flattenedNames == null)
        {
            throw new IllegalArgumentException("application name list must be non-null");
        }

        // Results from all chunks are merged into this map. A failure in any chunk throws, and
        // nothing from earlier chunks is returned.
        Map m = new HashMap();

        // Break the list into chunks of MAX_APPNAMES_PER_REQUEST names and
        // request details for each chunk, aggregating results.
        String[][] chunkedAppNames = CtxArrays.chunk(flattenedNames, MAX_APPNAMES_PER_REQUEST);
        
        // Example: 23 names with a limit of 10 give chunks of 10, 10 and 3, and each chunk is one
        // request with its own failover.
        for (int chunkId = 0; chunkId < chunkedAppNames.length; chunkId++)
        {
            // A chunk is skipped when it is null, empty or starts with null. Null entries later in
            // a chunk are passed on to the request.
            String[] chunk = chunkedAppNames[chunkId];
            // There should be no null entries, but if there are, ignore them
            // regardless of where they occur.
            if (chunk != null && chunk.length > 0 && chunk[0] != null)
            {
                findPublishedItemDetails(m, chunk);
            }
        }
        return m;
    }

    private void findPublishedItemDetails(Map m, String[] flattenedNames)
            throws SourceIOException, TransactionStatusException
    {
        ApplistTransaction transaction = null;
        boolean done = false;
        RuntimeException ex = null;
        Vector apps = null;
        MPSServiceSelector selector = getServiceSelector();

        MPSService server = null;
        while(! done)
        {
            try
            {
                server = selector.getService();
                if(server != null)
                {
                    // Whether multi-image icons are supported decides which icon data is requested
                    // below.
                    boolean multiIcon = CapabilitiesDiscoverer.discoverCapabilities
                            (server, getIOConfig()).contains(MPSServiceCapabilityType.MULTI_IMAGE_ICONS);

                    // Details are requested with an AllUserToken rather than a user's token.
                    transaction = new ApplistTransaction(getIOConfig(), new AllUserToken(), server);

                    // Set up the outputsetters with the attributes that match the clientType.

                    transaction.setClientTypes(clientTypeStrings);

                    // Include all server types.
                    transaction.setServerType("all");

                    transaction.addDesiredAttribute("defaults");

                    // Retrieve the file type associations.
                    transaction.addDesiredAttribute("file-type");

                    // Example: size flags 5 (bits 1 and 4) request 16- and 48-pixel 32-bit icons,
                    // plus the 4-bit 32-pixel icon that is always requested. Flags 0 give only the
                    // 4-bit icon.
                    if (multiIcon)
                    {
                        // Get the 4-bit 32x32 Icon.
                        transaction.addDesiredIconData("32", "4", "raw");

                        // Request the configured high color Icon sizes.
                        int iconSizeFlags = globalConfig.getRequestedHighColorIconSizes().getSizes();
                        if ((iconSizeFlags & 1) != 0)
                        {
                            transaction.addDesiredIconData("16", "32", "raw");
                        }
                        if ((iconSizeFlags & 2) != 0)
                        {
                            transaction.addDesiredIconData("32", "32", "raw");
                        }
                        if ((iconSizeFlags & 4) != 0)
                        {
                            transaction.addDesiredIconData("48", "32", "raw");
                        }
                    }
                    else
                    {
                        // Get the legacy 32x32 Icon.
                        transaction.addDesiredAttribute("icon");
                    }

                    // Get the details for all the application names.
                    transaction.setAppNames(flattenedNames);

                    transaction.Transact();

                    // Only this successful attempt reaches the result handling after the loop.
                    done = true;
                }
                else
                {
                    // We've run out of options.
                    logAllXmlServicesFailed(farmConfig.getName());
                    throw new SourceUnavailableException("No XML services available", ex);
                }
            }
            catch(WireException wireEx)
            {
                trace( "findPublishedItemDetails - WireException: " + wireEx.getMessage(), wireEx);

                ex = wireEx;
                selector.markFailed(server);
                logException(server.getConnectionConfig(), wireEx, MSGKEY_XMLSERVICEFAILED, env);
            }
            catch(TransactionStatusException statusEx)
            {
                trace( "findPublishedItemDetails - TransactionStatusException: " + statusEx.getMessage(), statusEx);
                if( statusEx.isEqual("CharlotteErrorUnspecified"))
                {
                    // Undefined error -- store the exception and try another MPS.
                    ex = statusEx;
                    selector.markTried(server);
                    logException(server.getConnectionConfig(), statusEx, MSGKEY_XMLSERVICETRIED, env);
                }
                else
                {
                    statusEx.logException(server.getConnectionConfig().getFormattedAddress(), env);
                    throw statusEx;
                }
            }
        }

        // Reset the selector, so that it can start with a blank slate for the next request.
        selector.clearTriedServices();

        apps = transaction.getAppData();
        int numBadApps = transaction.getNumBadApps();
        if(apps != null && numBadApps > 0)
        {
             logPartialEnumeration(apps.size(), numBadApps);
        }

        // offer published apps as map of flattened name to App; no app data adds nothing

        Enumeration list = (apps != null) ? apps.elements() : new Vector(0).elements();
        while (list.hasMoreElements())
        {
            App app = (App)list.nextElement();
            // Apps are keyed by app name, and a repeated name keeps the last App returned.
            m.put(app.getAppName(), app);
        }
    }

    /**
     * Creates a new service selector over the farm's service pool.
     */
    private MPSServiceSelector getServiceSelector()
    {
        // A new selector per request keeps tried and failed marks from one request out of
        // another's selector. The pool itself is shared.
        return new MPSServiceSelector(servicePool, logger);
    }

    /**
     * Gets the IOConfig that encapsulates the data and methods related to
     * reading and writing XML network I/O.
     */
    private IOConfig getIOConfig()
    {
        return ioConfig;
    }

    public void dispose()
    {
        // Safe to call more than once. After it, getIOConfig returns null to every later
        // transaction.
        if(ioConfig != null)
        {
            ioConfig.dispose();
            ioConfig = null;
        }
    }

    //-------------------------//
    //!  Internal Methods

    /**
     *!	Returns a human readable version of the connection, including path.
     */
    private String getFormattedAddressWithPath(MPSConnectionConfig connection)
    {
        String s = null;
        // The integrated-authentication path is used when the connection is configured for it;
        // otherwise the PN path is used.
        if (connection.getIntegratedAuthentication())
        {
            s = connection.getIntegratedPNPath();
        }
        else
        {
            s = connection.getPNPath();
        }
        // A missing path adds nothing. Example: formatted address A with path P gives A followed
        // by P.
        if (s == null)
        {
            s = "";
        }
        return (connection.getFormattedAddress() + s);
    }

    private void logException(MPSConnectionConfig connection, WireException wireEx, String errorTypeKey, StaticEnvironmentAdaptor env)
    {
        LocalizableString errorType =
            new LocalizableString(env.getResourceBundleFactory(RESBUNDLE),
                                  errorTypeKey);
        wireEx.logException( getFormattedAddressWithPath(connection), errorType, env);
    }

    private void logException(MPSConnectionConfig connection, TransactionStatusException statusEx, String errorTypeKey, StaticEnvironmentAdaptor env)
    {
        LocalizableString errorType =
            new LocalizableString(env.getResourceBundleFactory(RESBUNDLE),
                                  errorTypeKey);
        statusEx.logException( getFormattedAddressWithPath(connection), errorType, env);
    }

    private void trace(String msg)
    {
        // The flag is read once when the class loads, so changing the trace setting later has no
        // effect here.
        Trace.traceIf(LAUNCH_TRACING_ENABLED, this, msg);
    }

    private void trace(String msg, Object exception)
    {
        Trace.traceIf(LAUNCH_TRACING_ENABLED, this, msg, exception);
    }

    /**
     *!	Logs an error meaning that an event cannot proceed because all
     *   possible XMLService objects in the farm have died or timed out.
     */
    private void logAllXmlServicesFailed(String farmName)
    {
        LocalizableString msg =
            new LocalizableString(env.getResourceBundleFactory(RESBUNDLE),
                                  MSGKEY_ALLXMLSERVICESFAILED, farmName);

        env.getDiagnosticLogger().log(MessageType.ERROR, msg);
    }

    /**
     *   Log the fact that the login failed on the back end with a license
     *   failure.
     */
    private void logLicenseFailedAtLogin(String userName)
    {
        LocalizableString msg =
            new LocalizableString(env.getResourceBundleFactory(RESBUNDLE),
                                  MSGKEY_LOGINLICENSEFAILED, userName);

        env.getDiagnosticLogger().log(MessageType.ERROR, msg);
    }

    /**
     *	 Logs a warning that 'numFailed' out of ('numFailed' + 'numReported')
     *	 resources could not be enumerated.
     */
    private void logPartialEnumeration(int numReported, int numFailed)
    {
        // The message receives the failed count and the total. Example: 8 reported and 2 failed
        // pass "2" and "10".
        LocalizableString msg =
            new LocalizableString(env.getResourceBundleFactory(RESBUNDLE),
                                  MSGKEY_PARTIALENUMERATION,
                                  Integer.toString(numFailed),
                                  Integer.toString(numFailed+numReported));

        env.getDiagnosticLogger().log(MessageType.WARNING, msg);
    }

    /**
     *    Logs an error meaning that the MPS is not licensed to handle
     *    workspace control, so whatever the request was will fail.
     */
    private void logWorkspaceControlNotLicensed(MPSConnectionConfig connection,
                                                String requestClass, StaticEnvironmentAdaptor env)
    {
        LocalizableString msg = new LocalizableString(
            env.getResourceBundleFactory(RESBUNDLE),
            MSGKEY_WORKSPACECONTROLNOTLICENSED, getFormattedAddressWithPath(connection)
            + " [" + requestClass + "]");
        env.getDiagnosticLogger().log(MessageType.ERROR, msg);
    }

    /**
     *    Log the fact that we were not licensed to launch the named
     *    resource.
     */
    private void logLaunchingNotLicensed(String resourceName,
                                         MPSConnectionConfig connection,
                                         String requestClass,
                                         StaticEnvironmentAdaptor env)
    {
        LocalizableString msg =
            new LocalizableString(env.getResourceBundleFactory(RESBUNDLE),
                                  MSGKEY_LAUNCHNOTLICENSED, resourceName,
                                  getFormattedAddressWithPath(connection)
                                  + " [" + requestClass + "]");

        env.getDiagnosticLogger().log(MessageType.ERROR, msg);
    }

    /**
     *   Marks the password of a password-based token as expired.
     */
    private void setPasswordExpired(AccessToken token)
    {
        // Only password-based tokens carry an expiry mark; any other token is left unchanged.
        if (token != null && token instanceof PasswordBasedToken)
        {
            ((PasswordBasedToken) token).expirePassword();
        }
    }

    //---------------------//
    //!  Internal Classes

    // -----------------------------------
    // The following code implements various patterns of access token
    // verification, all run by checkAccessTokenImpl.
    // 
    // MPSAccessTokenChecker is the abstract base class: it holds the calling
    // method name and the token, and declares the check and error handling.

    private abstract class MPSAccessTokenChecker
    {
        private String methodName;   // The calling method name
        private AccessToken token;
        MPSAccessTokenChecker(String methodName, AccessToken token) {
            this.methodName = methodName;
            this.token = token;
        }
        
        String getMethodName() { return methodName; }
        AccessToken getAccessToken() { return token; }
        
        /**
         * Must return a non-null validity or throw. A null return makes checkAccessTokenImpl ask
         * the selector for a service again.
         */
        abstract AccessTokenValidity checkAccess(MPSService server)
            throws WireException, TransactionStatusException;

        /**
         * Called for every status error except CharlotteErrorUnspecified. It must also return
         * non-null or throw, or the failover loop keeps going.
         */
        abstract AccessTokenValidity catchTransactionStatusException(TransactionStatusException tse)
            throws SourceIOException;
    }

    // -----------------------------------
    // This checker uses the ApplList call
    private class MPSAccessTokenCheck extends MPSAccessTokenChecker
    {
        MPSAccessTokenCheck(String methodName, AccessToken token) {
            super(methodName, token);
        }

        AccessTokenValidity checkAccess(MPSService server)
                throws WireException, TransactionStatusException
        {
        // The token counts as valid as soon as this transaction completes without a status error.
        // The application data it returns is not used.
        ApplistTransaction t =
            new ApplistTransaction(getIOConfig(), getAccessToken(), server);
        t.setClientTypes(clientTypeStrings);
        t.setServerType("all");
        t.Transact();

        return new AccessTokenValidity(AccessTokenValidationResult.SUCCESS);
        }

        AccessTokenValidity catchTransactionStatusException(TransactionStatusException tse)
                throws SourceIOException
        {
            AccessTokenValidationResult code = AccessStatusConverter.convertToCode(tse);
            // An expired secret is recorded on the token itself, so later callers see it even
            // though a validity is still returned.
            if (code == AccessTokenValidationResult.FAILED_SECRET_EXPIRED)
            {
                setPasswordExpired(getAccessToken());
            }
            // A SourceIOException thrown here leaves checkAccessTokenImpl from inside its catch
            // block, so no further servers are tried.
            if (code == null)
            {
                LocalizableString msg =
                    new LocalizableString(env.getResourceBundleFactory(RESBUNDLE),
                                          MSGKEY_CONVERSIONFAILED, tse.getMessage());
                env.getDiagnosticLogger().log(MessageType.ERROR, msg);
                throw new SourceIOException(tse);
            }
            else
            {
                return new AccessTokenValidity(code);
            }
        }
    }

    // -----------------------------------
    // This checker uses the ValidateCredentials transaction when the server supports it
    private class MPSAccessTokenCheckWithExpiry extends MPSAccessTokenCheck
    {
        MPSAccessTokenCheckWithExpiry(String methodName, AccessToken token) {
            super(methodName, token);
        }

        protected AccessTokenValidity fetchTransactionOutput(ValidateCredentialsTransaction c)
                {
            AccessTokenValidity validity = null;
            boolean passwordWarningRequired = c.getShowPasswordExpiryWarning();
            // Example: a server that reports the expiry warning with 3 days left gives
            // SUCCESS_IN_EXPIRY_PERIOD, warning flag true and 3 days. Otherwise the result is
            // SUCCESS with the warning flag false.
            AccessTokenValidationResult result =
                passwordWarningRequired
                ?   AccessTokenValidationResult.SUCCESS_IN_EXPIRY_PERIOD
                :   AccessTokenValidationResult.SUCCESS;
            validity = new AccessTokenValidity(result);
            validity.setPasswordWarningRequired(passwordWarningRequired);
            validity.setDaysUntilPasswordExpiry(c.getDaysUntilPasswordExpiry());
            return validity;
                }

        AccessTokenValidity checkAccess(MPSService server)
                throws WireException, TransactionStatusException
        {
            AccessTokenValidity validity = null;
            // Servers without separate credential validation fall back to the applist check. That
            // path gives no password-expiry information.
            if (CapabilitiesDiscoverer.discoverCapabilities(server, getIOConfig())
                    .contains(MPSServiceCapabilityType.SEPARATE_CREDENTIALS_VALIDATION))
            {
                ValidateCredentialsTransaction t =
                    new ValidateCredentialsTransaction(getIOConfig(), getAccessToken(), server);
                try
                {
                    t.Transact();
                    validity = fetchTransactionOutput(t);
                }
                catch (TransactionStatusException tse)
                {
                    // FAILED_NOT_LICENSED is a non-null result, so the failover loop stops here
                    // and other servers are not asked. Any other status goes back to
                    // checkAccessTokenImpl.
                    if (tse.isEqual("NotLicensed"))
                    {
                        // Not licensed: log it and report the failure.
                        logLicenseFailedAtLogin(getAccessToken().getUserIdentity());
                        validity = new AccessTokenValidity(AccessTokenValidationResult.FAILED_NOT_LICENSED);
                    }
                    else
                    {
                        throw tse;
                    }
                }

                return validity;
            }
            else
            {
                return super.checkAccess(server);
            }
        }
    }

    // -----------------------------------
    // This class does everything a MPSAccessTokenCheckWithExpiry does and also
    // requests the user identity to get SIDS
    private class MPSAccessTokenCheckWithAccountInfo extends MPSAccessTokenCheckWithExpiry
    {
        MPSAccessTokenCheckWithAccountInfo(String methodName, AccessToken token) {
            super(methodName, token);
        }

        AccessTokenValidity checkAccess(MPSService server)
                throws WireException, TransactionStatusException
                {
            AccessTokenValidity validity = null;

            List serverCapabilities = CapabilitiesDiscoverer.discoverCapabilities(server, getIOConfig());
            if (serverCapabilities.contains(MPSServiceCapabilityType.SEPARATE_CREDENTIALS_VALIDATION) &&
                serverCapabilities.contains(MPSServiceCapabilityType.USER_IDENTITY) )
            {
                ValidateCredentialsTransaction t =
                    new ValidateCredentialsTransaction(getIOConfig(), getAccessToken(), server);
                try
                {
                    // Asking for the user identity in the same call returns the user and group
                    // SIDs along with the credential check.
                    t.setDesiredInfo("user-identity");
                    t.Transact();
                    validity = fetchTransactionOutput(t);
                    // The cast relies on checkAccessTokenWithAccountInfo only ever passing a
                    // SIDBasedToken. The SIDs are set only after Transact returns; on NotLicensed
                    // the token's SIDs are left as they were.
                    SIDBasedToken asToken = (SIDBasedToken) getAccessToken();
                    asToken.setUserSid(t.getUserSID());
                    asToken.setGroupSids((String[]) t.getUserGroupSIDs().toArray(new String[0]));
                }
                catch (TransactionStatusException tse)
                {
                    if (tse.isEqual("NotLicensed"))
                    {
                        // Not licensed: log it and report the failure.
                        logLicenseFailedAtLogin(getAccessToken().getUserIdentity());
                        validity = new AccessTokenValidity(AccessTokenValidationResult.FAILED_NOT_LICENSED);
                    } else if (tse.isEqual("UserNotFound"))
                    {
                        tse.logException(server.getConnectionConfig().getFormattedAddress(), env);
                        throw tse;
                    }
                    else
                    {
                        throw tse;
                    }
                }
                return validity;
            }
            // We never downsize to checkAccessWithExpiry
            else
            {
                // A server that lacks either capability is reported as a WireException.
                // checkAccessTokenImpl then marks that server failed and asks the next one. This
                // checker never falls back to the plain expiry check or to the applist check.
                throw new WireException("CapabilityNotSupported", MPSServiceCapabilityType.USER_IDENTITY.toString());
            }
                }
    }
    /**
     * Extends the plain applist checker, not the expiry one. It only looks up the identity for a
     * token and never validates a password, which is why fillInUserIdentityInfo rejects
     * PasswordBasedToken.
     */
    private class FillInUserIdentityInfo extends MPSAccessTokenCheck
    {
        private SIDBasedToken SIDtoken = null;
        FillInUserIdentityInfo(String methodName, SIDBasedToken token) {
            super(methodName, token);
            SIDtoken = token;
        }

        AccessTokenValidity catchTransactionStatusException(TransactionStatusException tse)
                throws SourceIOException
                {
            // UserNotFound arrives here after checkAccess has already logged and rethrown it. It
            // becomes a plain FAILED result rather than going through the status-code conversion,
            // so the failover loop ends without an error.
            if (tse.isEqual("UserNotFound"))
            {
                return new AccessTokenValidity(AccessTokenValidationResult.FAILED);
            }
            else
            {
                return super.catchTransactionStatusException(tse);
            }
                }

        AccessTokenValidity checkAccess(MPSService server)
                throws WireException, TransactionStatusException
                {
            AccessTokenValidity validity = null;
            if (CapabilitiesDiscoverer.discoverCapabilities(server, getIOConfig())
                    .contains(MPSServiceCapabilityType.USER_IDENTITY))
            {
                UserIdentityTransaction t =
                    new UserIdentityTransaction(getIOConfig(), getAccessToken(), server);
                try
                {
                    t.setDesiredInfo("user-identity");
                    t.Transact();
                    // SIDs are written only after a successful transaction. The extra
                    // SIDBasedToken field avoids casting the base-class token.
                    SIDtoken.setUserSid(t.getUserSID());
                    SIDtoken.setGroupSids((String[]) t.getUserGroupSIDs().toArray(new String[0]));
                    validity = new AccessTokenValidity(AccessTokenValidationResult.SUCCESS);
                }
                catch (TransactionStatusException tse)
                {
                    if (tse.isEqual("NotLicensed"))
                    {
                        // Not licensed: log it and report the failure.
                        logLicenseFailedAtLogin(getAccessToken().getUserIdentity());
                        validity = new AccessTokenValidity(AccessTokenValidationResult.FAILED_NOT_LICENSED);
                    } else if (tse.isEqual("UserNotFound"))
                    {
                        tse.logException(server.getConnectionConfig().getFormattedAddress(), env);
                        throw tse;
                    }
                    else
                    {
                        throw tse;
                    }
                }
                return validity;
            }
                else
                {
                // A server without USER_IDENTITY is reported as a WireException.
                // checkAccessTokenImpl then marks it failed and moves on to the next server.
                throw new WireException("CapabilityNotSupported", MPSServiceCapabilityType.USER_IDENTITY.toString());
                }
                }
        }
    }
