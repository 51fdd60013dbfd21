/*
 * Plays the host for MPSSourceImpl in tests: one object is the context, the static and user
 * environment adaptors and the logger, all backed by plain fields. Tests add services with start,
 * addDeadService or addService, which append to the farm.services property, and then call source
 * to build an MPSSourceImpl from the properties. login swaps the token that the source reads, and
 * find runs a query with a fresh screen cache. Every logged message is stored as its key and
 * formatted text, so tests can count keys or search the text.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.PasswordBasedToken;
import com.pelvaro.wing.DeviceInfo;
import com.pelvaro.wing.Logger;
import com.pelvaro.wing.MessageType;
import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.UserEnvironmentAdaptor;
import com.pelvaro.wing.config.ConfigurationException;
import com.pelvaro.wing.config.GlobalConfiguration;
import com.pelvaro.wing.config.MPSFarmConfig;
import com.pelvaro.wing.core.CacheType;
import com.pelvaro.wing.core.Context;
import com.pelvaro.wing.core.Query;
import com.pelvaro.wing.core.Resource;
import com.pelvaro.wing.types.AccessConditions;
import com.pelvaro.wing.types.Address;
import com.pelvaro.wing.util.LocalizableString;
import com.pelvaro.wing.util.ResourceBundleFactory;

import farmstub.FarmXmlService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The host's side for the tests: context, adaptors and logger over a farm of stand-in services
 * started on free ports. Logged messages are formatted, so a missing bundle key fails the test.
 */
class TestHost implements Context, StaticEnvironmentAdaptor, UserEnvironmentAdaptor, Logger {
    final Properties props = new Properties();
    final List logged = new ArrayList();
    final Map sessionState = new HashMap();
    /**
     * Not final, because find replaces it before each query so nothing carries over between
     * searches.
     */
    Map screenCache = new HashMap();
    /**
     * getAccessToken returns this only for the source named Farm1. It is set by login or directly
     * by a test.
     */
    AccessToken token;
    /**
     * A single map serves every cache type, so cached data is shared by all users of this host.
     */
    private final Map userCache = new HashMap();
    private final List services = new ArrayList();

    TestHost() {
        // Defaults give the farm name, three client types and a 3000 ms network timeout. Tests set
        // more properties before calling source.
        props.setProperty("farm.name", "Farm1");
        props.setProperty("global.clientTypes", "ica30,rdp,rade");
        props.setProperty("global.networkTimeoutMillis", "3000");
    }

    /** Starts a stand-in with stubs/farm.xml, each pair of strings replaced, as the farm's next service. */
    FarmXmlService start(String... replace) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/farm.xml")), "UTF-8");
        // Arguments come as from/to pairs, each applied in order to every occurrence in the text.
        for (int i = 0; i < replace.length; i += 2) data = data.replace(replace[i], replace[i + 1]);
        // The edited data goes to a temporary file deleted when the JVM exits, because the service
        // is given a file.
        File file = File.createTempFile("farm", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes("UTF-8"));
        FarmXmlService service = new FarmXmlService(file, 0);
        service.start();
        services.add(service);
        addService(service.getPort());
        return service;
    }

    /** Adds a service address where nothing listens. */
    void addDeadService() throws Exception {
        // Binding port 0 gets a free port. Closing the socket at once leaves an address where
        // nothing listens, unless another process takes it in the meantime.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        addService(socket.getLocalPort());
    }

    void addService(int port) {
        String list = props.getProperty("farm.services");
        // Appends localhost and the port with a comma, so the order of calls is the order of the
        // configured services.
        props.setProperty("farm.services", (list == null ? "" : list + ",") + "localhost:" + port);
    }

    void stop() {
        // Stops only services made by start. Dead addresses and servers made by a test are not
        // tracked here.
        for (int i = 0; i < services.size(); i++) ((FarmXmlService) services.get(i)).stop();
    }

    MPSSourceImpl source() throws ConfigurationException {
        return new MPSSourceImpl(new MPSFarmConfig(props), new GlobalConfiguration(props), this, CacheType.USER);
    }

    PasswordBasedToken login(String user, String password) {
        PasswordBasedToken t = new PasswordBasedToken(user, "CORP", password);
        token = t;
        return t;
    }

    /** The resources for a query of attribute/value pairs, with a new screen cache as for a new page. */
    Resource[] find(MPSSourceImpl source, String... conditions) throws Exception {
        Query q = new Query();
        // Even arguments are attribute names and odd ones are comma-separated values, e.g. "A,B"
        // becomes the two values A and B.
        for (int i = 0; i < conditions.length; i += 2) q.addCondition(conditions[i], conditions[i + 1].split(","));
        screenCache = new HashMap();
        return source.findResources(q, this).getResources();
    }

    Resource byId(MPSSourceImpl source, String id) throws Exception {
        // Takes the first match, so an empty result throws ArrayIndexOutOfBoundsException.
        return find(source, "Citrix.Id", id)[0];
    }

    int count(String key) {
        int n = 0;
        // Matching is by prefix of the stored line, so a key that begins a longer key counts both.
        for (int i = 0; i < logged.size(); i++) if (((String) logged.get(i)).startsWith(key)) n++;
        return n;
    }

    public AccessToken getAccessToken(String sourceName) { return "Farm1".equals(sourceName) ? token : null; }

    public DeviceInfo getClientDeviceInfo() { return new DeviceInfo("TEST-PC", new Address("localhost", "dns"), null); }

    public AccessConditions getAccessConditions() { return new AccessConditions(new String[0]); }

    public Map getCache(CacheType type) { return userCache; }

    public Map getScreenCache() { return screenCache; }

    public UserEnvironmentAdaptor getUserEnvironment() { return this; }

    public Map getSessionState() { return sessionState; }

    public Logger getDiagnosticLogger() { return this; }

    public String getConfigurationValue(String name) { return props.getProperty(name); }

    public ResourceBundleFactory getResourceBundleFactory(String name) { return new ResourceBundleFactory(name); }

    public void log(Object source, MessageType type, LocalizableString message) { log(type, message); }

    /**
     * Stored as the key, a colon and the message's text, which is the form that count and the
     * tests' text searches rely on.
     */
    public void log(MessageType type, LocalizableString message) { logged.add(message.getKey() + ": " + message); }
}
