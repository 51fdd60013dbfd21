/*
 * Reads a properties file named by the first argument, builds an MPSSourceImpl from its farm and
 * global settings, then runs one command per line of standard input until quit or end of input.
 * The same object is handed to the source as Context, both environment adaptors and Logger, so the
 * source reads tokens, client device, caches and configuration values back from this instance.
 * Tokens are kept per source name. The user cache and session state last the whole run, while the
 * screen cache is replaced before every command. A failing command prints its exception and the
 * loop goes on.
 */
import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.PasswordBasedToken;
import com.pelvaro.authentication.tokens.SIDBasedToken;
import com.pelvaro.wing.AccessTokenValidity;
import com.pelvaro.wing.DeviceInfo;
import com.pelvaro.wing.Logger;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.RetryRequiredException;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.UserEnvironmentAdaptor;
import com.pelvaro.wing.config.GlobalConfiguration;
import com.pelvaro.wing.config.MPSFarmConfig;
import com.pelvaro.wing.core.CacheType;
import com.pelvaro.wing.core.Context;
import com.pelvaro.wing.core.Query;
import com.pelvaro.wing.core.QueryResult;
import com.pelvaro.wing.core.Resource;
import com.pelvaro.wing.core.mpssource.MPSDesktopControl;
import com.pelvaro.wing.core.mpssource.MPSLaunch;
import com.pelvaro.wing.core.mpssource.MPSLaunchInfo;
import com.pelvaro.wing.core.mpssource.MPSSessionControl;
import com.pelvaro.wing.core.mpssourceimpl.MPSSourceImpl;
import com.pelvaro.wing.types.AccessConditions;
import com.pelvaro.wing.types.AccessTokenValidationResult;
import com.pelvaro.wing.types.Address;
import com.pelvaro.wing.types.ClientType;
import com.pelvaro.wing.util.LocalizableString;
import com.pelvaro.wing.util.ResourceBundleFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The host's part, played by one short program: it reads the properties file, creates the source
 * and runs one typed command a line from standard input. See README.md for the commands.
 */
public class ExampleHost implements Context, StaticEnvironmentAdaptor, UserEnvironmentAdaptor, Logger {

    /**
     * Pairs a short word typed after list with a resource type name; query() adds every pair whose
     * first element matches, so "list app doc" asks for two types at once.
     */
    private static final String[][] TYPES = {
        {"app", "Citrix.MPS.Application"}, {"desktop", "Citrix.MPS.Desktop"}, {"doc", "Citrix.MPS.Document"},
        {"folder", "Citrix.Folder"}, {"session", "Citrix.MPS.Session"}, {"control", "Citrix.MPS.CurrentSessions"}};

    private final Properties props;
    /**
     * Maps a source name to its AccessToken; only the login command writes it, and command and
     * getAccessToken read it.
     */
    private final Map tokens = new HashMap();
    /**
     * The one map getCache hands out for every CacheType; this class never clears it, so entries
     * persist for the whole run.
     */
    private final Map userCache = new HashMap();
    private final Map sessionState = new HashMap();
    /**
     * Not final because run swaps in a fresh map before each command, so whatever the source keeps
     * here lasts for one command only.
     */
    private Map screenCache = new HashMap();
    private MPSSourceImpl source;

    ExampleHost(Properties props) {
        this.props = props;
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        // The file name is the first argument; without one, args[0] throws
        // ArrayIndexOutOfBoundsException before anything runs.
        FileInputStream in = new FileInputStream(args[0]);
        props.load(in);
        in.close();
        new ExampleHost(props).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    void run(BufferedReader in) throws Exception {
        // Created once and shared by all commands, with this object as its static environment and
        // USER as cache scope.
        source = new MPSSourceImpl(new MPSFarmConfig(props), new GlobalConfiguration(props), this, CacheType.USER);
        System.out.println("source " + source.getName() + " ready; type a command (quit to end)");
        String line;
        while ((line = in.readLine()) != null) {
            // Trimming first keeps leading blanks from producing an empty first word; a blank line
            // still yields one empty word, which the next line skips.
            String[] w = line.trim().split("\\s+");
            if (w[0].length() == 0) continue;
            screenCache = new HashMap();
            try {
                // command returns false only for quit, which ends the loop; otherwise reading
                // stops when readLine returns null at end of input.
                if (!command(w)) break;
            } catch (Exception e) {
                // Any failure, including ArrayIndexOutOfBoundsException from a command typed with
                // too few words, is printed as class name and message, and the next line is read.
                System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    private boolean command(String[] w) throws Exception {
        String cmd = w[0];
        AccessToken token = (AccessToken) tokens.get(source.getName());
        if (cmd.equals("login")) {
            // The words are user, domain and password in that order.
            PasswordBasedToken t = new PasswordBasedToken(w[1], w[2], w[3]);
            AccessTokenValidity v = source.checkAccessTokenWithExpiry(t);
            printValidity(v, t);
            // an expired password keeps the token too, so that the user can change it
            if (v.getValidationResult().isSuccess() || v.getValidationResult() == AccessTokenValidationResult.FAILED_SECRET_EXPIRED) {
                // A failed check stores nothing, so an earlier token stays in use.
                tokens.put(source.getName(), t);
            }
        } else if (cmd.equals("whoami")) {
            // The cast holds because the only token this class stores is the PasswordBasedToken
            // from login, a subclass of SIDBasedToken.
            if (token == null) System.out.println("nobody is logged in");
            else printValidity(source.checkAccessTokenWithAccountInfo((SIDBasedToken) token), (SIDBasedToken) token);
        } else if (cmd.equals("identity")) {
            // A throwaway token built from user and domain; the source fills in its identity data,
            // which is printed, and the token is never stored.
            SIDBasedToken t = new SIDBasedToken(w[1], w[2]);
            source.fillInUserIdentityInfo(t);
            System.out.println(t.getUserIdentity() + " sid=" + t.getUserSid() + " groups=" + Arrays.toString(t.getGroupSids()));
        } else if (cmd.equals("accounts")) {
            // Every word after the command is one account name; "accounts" alone passes an empty
            // list.
            Map m = source.getFullAccountInfo(Arrays.asList(w).subList(1, w.length));
            for (Iterator i = m.entrySet().iterator(); i.hasNext();) System.out.println(i.next());
        } else if (cmd.equals("passwd")) {
            System.out.println(source.changePassword(token, w[1], w[2]));
        } else if (cmd.equals("list")) {
            QueryResult r = source.findResources(query(w), this);
            Resource[] res = r.getResources();
            for (int i = 0; i < res.length; i++) System.out.println(describe(res[i]));
            System.out.println(res.length + " resources, status " + r.getStatus());
        } else if (cmd.equals("launch")) {
            // The first word after launch is a resource id; behavior throws
            // IllegalArgumentException when the resource or its launch behavior is missing.
            MPSLaunch l = (MPSLaunch) behavior(w[1], "Citrix.MPS.Launch");
            try {
                // The optional second and third words give the client type and a further launch
                // argument; when they are absent, the default client type constant and null are
                // used.
                MPSLaunchInfo info = l.launch(this, w.length > 2 ? ClientType.fromString(w[2]) : ClientType.ICA_30, w.length > 3 ? w[3] : null);
                System.out.println("server=" + info.getServerAddress() + " sslRelay=" + info.getSSLRelayAddress() + " cgp=" + info.getCGPAddress()
                        + " ticket=" + info.getTicket() + " launchRef=" + info.getLaunchReference());
            } catch (RetryRequiredException e) {
                // Caught here, unlike other failures, so the retry delay, reason and key reach the
                // user; a delay of -1 means none was given.
                System.out.println("RetryRequired: retry in " + e.getRetryDelayHint() + "s, reason " + e.getRetryReason() + ", key " + e.getRetryKey());
            }
        } else if (cmd.equals("disconnect") || cmd.equals("logoff")) {
            // Session control is looked up on the current-sessions resource whose id ends with
            // this source's name, not on an id typed by the user.
            MPSSessionControl c = (MPSSessionControl) behavior("Citrix.MPS.CurrentSessions." + source.getName(), "Citrix.MPS.SessionControl");
            System.out.println(cmd + ": " + (cmd.equals("logoff") ? c.logoffSessions(this) : c.disconnectSessions(this)));
        } else if (cmd.equals("poweroff")) {
            ((MPSDesktopControl) behavior(w[1], "Citrix.MPS.DesktopControl")).powerOff(this);
            System.out.println("powered off " + w[1]);
        } else if (cmd.equals("info")) {
            System.out.println(source.getComponentDescription() + " " + source.getComponentVersionMajor() + "." + source.getComponentVersionMinor()
                    + "." + source.getComponentRevision() + " by " + source.getComponentVendor());
        } else if (cmd.equals("quit")) {
            source.dispose();
            return false;
        } else {
            System.out.println("unknown command " + cmd);
        }
        return true;
    }

    private static void printValidity(AccessTokenValidity v, SIDBasedToken t) {
        System.out.println(v.getValidationResult() + " daysUntilExpiry=" + v.getDaysUntilPasswordExpiry() + " warn=" + v.isPasswordWarningRequired()
                + " sid=" + t.getUserSid() + " groups=" + Arrays.toString(t.getGroupSids()));
    }

    /**
     * Builds the query from the words after the first: "disconnected" adds a session-state
     * condition, "id" takes the next word as the id, each type word adds its type name, and
     * unknown words are ignored. Type names are gathered into one condition at the end, while a
     * repeated "id" replaces the earlier id condition.
     */
    private static Query query(String[] w) {
        Query q = new Query();
        List types = new ArrayList();
        for (int i = 1; i < w.length; i++) {
            if (w[i].equals("disconnected")) q.addCondition("Citrix.MPS.SessionState", new String[] {"Disconnected"});
            else if (w[i].equals("id")) q.addCondition("Citrix.Id", new String[] {w[++i]});
            else for (int t = 0; t < TYPES.length; t++) if (TYPES[t][0].equals(w[i])) types.add(TYPES[t][1]);
        }
        // Without type words there is no type condition, so resources of every type match.
        if (!types.isEmpty()) q.addCondition("Citrix.ResourceType", (String[]) types.toArray(new String[0]));
        return q;
    }

    private Object behavior(String id, String name) throws Exception {
        // Builds the same query that "list id X" would give; query's loop starts at index 1, so
        // the "list" word only fills slot 0.
        Resource[] res = source.findResources(query(new String[] {"list", "id", id}), this).getResources();
        if (res.length == 0) throw new IllegalArgumentException("no resource " + id);
        // When several resources share the id, only the first match is used.
        Object b = res[0].getBehavior(name);
        if (b == null) throw new IllegalArgumentException(id + " has no " + name);
        return b;
    }

    private static String describe(Resource r) {
        StringBuffer s = new StringBuffer(r.getAttributeString("Citrix.Id"));
        s.append(" | ").append(r.getAttributeString("Citrix.ResourceType"));
        s.append(" | ").append(r.getAttributeString("Citrix.DisplayPath"));
        s.append(" | ").append(r.getAttributeString("Citrix.DisplayName"));
        String[] more = {"Citrix.MPS.AccessClient", "Citrix.MPS.AppDisplaySize", "Citrix.MPS.ColorDepth", "Citrix.MPS.Encryption",
            "Citrix.MPS.PlaysFileExtension", "Citrix.MPS.DesktopCanPowerOff", "Citrix.MPS.HostId", "Citrix.MPS.SessionId", "Citrix.DisplayIcon"};
        for (int i = 0; i < more.length; i++) {
            Object[] v = r.getAttributeValues(more[i]);
            // Each optional attribute is appended only when present, labelled by the text after
            // its last dot, so a name ending in ".ColorDepth" becomes "ColorDepth=[...]".
            if (v != null) s.append(" | ").append(more[i].substring(more[i].lastIndexOf('.') + 1)).append('=').append(Arrays.asList(v));
        }
        return s.toString();
    }

    public AccessToken getAccessToken(String sourceName) { return (AccessToken) tokens.get(sourceName); }

    public DeviceInfo getClientDeviceInfo() {
        // Client name and address come from the properties, with defaults; no client-supplied
        // address is given, so DeviceInfo.getAddress always returns the connection address.
        return new DeviceInfo(props.getProperty("example.clientName", "EXAMPLE-PC"),
                new Address(props.getProperty("example.clientAddress", "localhost"), "dns"), null);
    }

    public AccessConditions getAccessConditions() { return new AccessConditions(new String[0]); }

    /**
     * The type argument is ignored; every scope shares userCache.
     */
    public Map getCache(CacheType type) { return userCache; }

    public Map getScreenCache() { return screenCache; }

    public UserEnvironmentAdaptor getUserEnvironment() { return this; }

    public Map getSessionState() { return sessionState; }

    public Logger getDiagnosticLogger() { return this; }

    public String getConfigurationValue(String name) { return props.getProperty(name); }

    public ResourceBundleFactory getResourceBundleFactory(String bundleName) { return new ResourceBundleFactory(bundleName); }

    /**
     * The source argument is dropped, and both overloads print the type and message to standard
     * error.
     */
    public void log(Object source, MessageType type, LocalizableString message) { log(type, message); }

    public void log(MessageType type, LocalizableString message) { System.err.println("[" + type + "] " + message); }
}
