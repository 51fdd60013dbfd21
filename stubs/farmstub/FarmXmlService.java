/*
 * Stand-in for the farm's XML service, used by the example and the tests. It answers the
 * requests of the project's own XML format from a data file (stubs/farm.xml) and keeps its
 * state (passwords, sessions, machine states, ticket tags) in memory only: the file is
 * never written. Run it as
 *     java stubs/farmstub/FarmXmlService.java stubs/farm.xml <port>
 * (port 0 = any free port; it prints the port), or start it in-process with
 * new FarmXmlService(file, port).start(). It listens on the loopback address only.
 */
package farmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An HTTP server answering POSTed requests on any path from farm data held in memory.
 */
public class FarmXmlService {

    /** App attributes always sent. */
    private static final String ALWAYS = " name display-name folder sequence is-desktop is-content"
        + " disabled client-types server-type ";
    /** App attributes sent when "defaults" is asked for. */
    private static final String DEFAULTS = " publisher description content-address ssl show-on-desktop"
        + " start-menu start-menu-root start-menu-path remote-access window-type window-width window-height"
        + " window-percent color-depth sound encryption rade-initial-app rade-extra-cmdline"
        + " rade-run-safer-level rade-license-type ";
    /** The addressing types a server has addresses in. */
    private static final String ADDRESS_TYPES = " dot dns dot-port dns-port ";
    /** The SID in an access list that lets everyone, guests too, use a record. */
    private static final String EVERYONE = "S-1-1-0";
    private static final List NONE = new ArrayList();

    private final Element farm;
    private final HttpServer server;
    private final Map counts = new HashMap();
    /** Valid ticket tags: tag -> identity of the user it was issued to. */
    private final Map tags = new HashMap();
    private final Random random = new Random();
    private int serial;

    /** An error reply: its id, message and named properties (Integer or String). */
    private static class Fail extends Exception {
        final String id;
        final Map props = new LinkedHashMap();

        Fail(String id, String message) {
            super(message);
            this.id = id;
        }
    }

    public FarmXmlService(File dataFile, int port) throws Exception {
        farm = builder().parse(dataFile).getDocumentElement();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int getRequestCount(String requestName) {
        Integer n = (Integer) counts.get(requestName);
        return n == null ? 0 : n.intValue();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java FarmXmlService.java <data file> [port]");
            System.exit(2);
        }
        FarmXmlService service = new FarmXmlService(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        service.start();
        System.out.println(service.getPort());
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            int status = 200;
            byte[] body;
            try {
                body = answer(exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                // a fault of this stand-in, not of the request
                status = 500;
                body = String.valueOf(e).getBytes("UTF-8");
            }
            exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "text/xml" : "text/plain") + "; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] answer(byte[] request) throws Exception {
        Document doc = builder().newDocument();
        doc.setXmlStandalone(true);
        Element reply = doc.createElement("reply");
        doc.appendChild(reply);
        try {
            Element req = builder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            String name = req.getTagName();
            counts.put(name, Integer.valueOf(getRequestCount(name) + 1));
            switch (name) {
            case "Capabilities":
                for (Iterator i = texts(farm, "capability").iterator(); i.hasNext();) {
                    add(reply, "capability", (String) i.next());
                }
                break;
            case "ValidateCredentials": validateCredentials(req, reply); break;
            case "UserIdentity": identity(reply, userWithIdentity(req)); break;
            case "AccountInfo": accountInfo(req, reply); break;
            case "ChangePassword": changePassword(req); break;
            case "AppList": appList(req, reply); break;
            case "Address": address(req, reply); break;
            case "LaunchReference": checkTag(req); add(reply, "launch-reference", fresh("LR")); break;
            case "Ticket": checkTag(req); add(reply, "ticket", fresh("")); break;
            case "Reconnect": reconnect(req, reply); break;
            case "Disconnect": endSessions(req, false); break;
            case "Logoff": endSessions(req, true); break;
            case "MachinePowerOff": powerOff(req); break;
            }
        } catch (Fail f) {
            Element error = doc.createElement("error");
            error.setAttribute("id", f.id);
            error.setAttribute("message", f.getMessage());
            for (Iterator i = f.props.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Element p = add(error, "property", String.valueOf(e.getValue()));
                p.setAttribute("name", (String) e.getKey());
                p.setAttribute("type", e.getValue() instanceof Integer ? "int" : "string");
            }
            doc.replaceChild(error, reply);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    // ---- requests

    private void validateCredentials(Element req, Element reply) throws Fail {
        Element c = child(req, "credentials");
        if (c == null || !c.getAttribute("kind").equals("password")) {
            throw new Fail("InvalidCredentials", "A password is needed");
        }
        Element u = user(req);
        int days = Integer.parseInt(u.getAttribute("days-until-expiry"));
        add(reply, "days-until-expiry", String.valueOf(days));
        add(reply, "show-expiry-warning", String.valueOf(days <= Integer.parseInt(farm.getAttribute("expiry-warning-days"))));
        if (texts(req, "desired-info").contains("user-identity")) {
            identity(reply, u);
        }
    }

    private Element userWithIdentity(Element req) throws Fail {
        Element u = user(req);
        if (u == null) {
            throw new Fail("UserNotFound", "A guest has no identity");
        }
        return u;
    }

    private void identity(Element reply, Element u) {
        add(reply, "user-sid", u.getAttribute("sid"));
        for (Iterator i = texts(u, "group-sid").iterator(); i.hasNext();) {
            add(reply, "group-sid", (String) i.next());
        }
    }

    private void accountInfo(Element req, Element reply) {
        for (Iterator i = texts(req, "account-name").iterator(); i.hasNext();) {
            String name = (String) i.next();
            int slash = name.indexOf('\\');
            String domain = slash < 0 ? "" : name.substring(0, slash);
            String account = name.substring(slash + 1);
            Element u = findUser(account, domain);
            if (u != null) {
                Element a = add(reply, "account", null);
                a.setAttribute("name", name);
                a.setAttribute("user", u.getAttribute("name"));
                a.setAttribute("domain", u.getAttribute("domain"));
                a.setAttribute("user-sid", u.getAttribute("sid"));
                for (Iterator g = texts(u, "group-sid").iterator(); g.hasNext();) {
                    add(a, "group-sid", (String) g.next());
                }
            } else {
                Element f = add(reply, "failure", null);
                f.setAttribute("name", name);
                f.setAttribute("domain", domain);
                f.setAttribute("account", domain.length() == 0 ? account : domain + "\\" + account);
                f.setAttribute("reason", "UserNotFound");
            }
        }
    }

    private void changePassword(Element req) throws Fail {
        Element c = child(req, "credentials");
        Element u = c == null ? null : findUser(c.getAttribute("user"), c.getAttribute("domain"));
        String old = text(req, "old-password");
        if (u == null || !u.getAttribute("password").equals(old)) {
            throw new Fail("ChangePasswordOldInvalid", "Unknown user or wrong old password");
        }
        String now = text(req, "new-password");
        int min = Integer.parseInt(farm.getAttribute("min-password-length"));
        if (now == null || now.length() < min || now.equals(old)) {
            throw new Fail("ChangePasswordNewInvalid", "The new password needs " + min + " characters and must differ");
        }
        u.setAttribute("password", now);
        u.setAttribute("must-change", "false");
        u.setAttribute("days-until-expiry", farm.getAttribute("password-age-days"));
    }

    private void appList(Element req, Element reply) throws Fail {
        Element c = child(req, "credentials");
        boolean everyUser = c != null && c.getAttribute("kind").equals("all");
        Element u = everyUser ? null : user(req);
        List asked = texts(req, "client-type");
        List names = texts(req, "app-name");
        List want = texts(req, "desired-attribute");
        List icons = new ArrayList();
        for (Iterator i = children(req, "icon-data").iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            icons.add(e.getAttribute("size") + "/" + e.getAttribute("depth"));
        }
        int bad = 0;
        for (Iterator i = children(farm, "app").iterator(); i.hasNext();) {
            Element app = (Element) i.next();
            List types = words(app.getAttribute("client-types"));
            if (!asked.isEmpty()) {
                types.retainAll(asked);
            }
            if (!everyUser && !mayUse(app, u) || types.isEmpty()
                || !names.isEmpty() && !names.contains(app.getAttribute("name"))) {
                continue;
            }
            if (app.getAttribute("broken").equals("true")) {
                bad++;
            } else {
                appOut(reply, app, want, icons, types);
            }
        }
        reply.setAttribute("bad-apps", String.valueOf(bad));
    }

    /** Adds the reply form of a data record: attributes and children as asked. */
    private Element appOut(Element parent, Element app, List want, List icons, List types) {
        Element a = add(parent, "app", null);
        NamedNodeMap attrs = app.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String n = " " + attrs.item(i).getNodeName() + " ";
            if (ALWAYS.indexOf(n) >= 0 || want.contains("defaults") && DEFAULTS.indexOf(n) >= 0
                || n.equals(" rade-offline-mode ") && want.contains("rade-offline-mode")) {
                a.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            }
        }
        if (types != null) {
            a.setAttribute("client-types", String.join(" ", types));
        }
        for (Node n = app.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            String icon = e.getAttribute("size") + "/" + e.getAttribute("depth");
            if (tag.equals("cookie") || tag.equals("file-type") && want.contains("file-type")
                || tag.equals("permission") && want.contains("permissions")
                || tag.equals("icon") && (icons.contains(icon) || icon.equals("32/4") && want.contains("icon"))) {
                a.appendChild(a.getOwnerDocument().importNode(e, true));
            }
        }
        return a;
    }

    private void address(Element req, Element reply) throws Fail {
        Element u = user(req);
        String name = text(req, "name");
        Element app = findApp(name);
        if (app == null) {
            throw new Fail("ResourceNotFound", "No resource " + name);
        }
        if (!mayUse(app, u)) {
            throw new Fail("Disallowed", id(u) + " may not use " + name);
        }
        String host = null;
        String sessionId = text(req, "session-id");
        String hostId = text(req, "host-id");
        for (Iterator i = sessions(u).iterator(); i.hasNext() && sessionId != null;) {
            Element s = (Element) i.next();
            if (s.getAttribute("server").equals(hostId) && s.getAttribute("id").equals(sessionId)) {
                host = s.getAttribute("server");
            }
        }
        Element m = host == null ? machine(app, u) : null;
        if (m != null) {
            String state = m.getAttribute("state");
            String key = m.getAttribute("retry-key");
            if (state.equals("starting") && key.length() > 0 && key.equals(text(req, "retry-key"))) {
                m.setAttribute("state", "on");
                m.removeAttribute("retry-key");
            } else if (state.equals("off") || state.equals("starting")) {
                if (key.length() == 0) {
                    key = fresh("RK");
                    m.setAttribute("retry-key", key);
                }
                m.setAttribute("state", "starting");
                Fail f = new Fail("RetryRequired", "The machine for " + name + " is starting");
                f.props.put("RetryDelayHint", Integer.valueOf(farm.getAttribute("retry-delay-seconds")));
                f.props.put("RetryReason", "MachineStarting");
                f.props.put("RetryKey", key);
                throw f;
            }
            host = m.getAttribute("server");
        }
        if (host == null) {
            List servers = words(app.getAttribute("servers"));
            host = servers.isEmpty() ? null : (String) servers.get(0);
        }
        Element srv = find("server", "name", host);
        if (srv == null) {
            throw new Fail("ResourceNotFound", "No server hosts " + name);
        }
        String type = text(req, "addressing-type");
        if (type == null || ADDRESS_TYPES.indexOf(" " + type + " ") < 0 || !srv.hasAttribute(type)) {
            type = "dot";
        }
        String addr = srv.getAttribute(type);
        if ("true".equals(text(req, "alternate")) && srv.hasAttribute("alternate")) {
            addr = srv.getAttribute("alternate");
            type = typeOf(addr);
        }
        add(reply, "server-address", addr).setAttribute("type", type);
        if (srv.hasAttribute("ssl-relay")) {
            add(reply, "ssl-relay-address", srv.getAttribute("ssl-relay")).setAttribute("type", typeOf(srv.getAttribute("ssl-relay")));
        }
        if (srv.hasAttribute("cgp")) {
            add(reply, "cgp-address", srv.getAttribute("cgp")).setAttribute("type", typeOf(srv.getAttribute("cgp")));
        }
        String tag = fresh("TAG");
        tags.put(tag, id(u));
        add(reply, "ticket-tag", tag);
    }

    private void checkTag(Element req) throws Fail {
        String tag = text(req, "ticket-tag");
        Object owner = tag == null ? null : tags.get(tag);
        if (owner == null || child(req, "credentials") != null && !owner.equals(id(user(req)))) {
            throw new Fail("InvalidTicketTag", "Unknown or invalidated ticket tag " + tag);
        }
    }

    private void reconnect(Element req, Element reply) throws Fail {
        boolean active = "true".equals(text(req, "include-active"));
        for (Iterator i = sessions(user(req)).iterator(); i.hasNext();) {
            Element s = (Element) i.next();
            String state = s.getAttribute("state");
            if (state.equals("disconnected") || active && state.equals("active")) {
                Element a = appOut(reply, findApp(s.getAttribute("app")), NONE, NONE, null);
                a.setAttribute("host-id", s.getAttribute("server"));
                a.setAttribute("host-id-type", "name");
                a.setAttribute("session-id", s.getAttribute("id"));
            }
        }
    }

    private void endSessions(Element req, boolean logoff) throws Fail {
        for (Iterator i = sessions(user(req)).iterator(); i.hasNext();) {
            Element s = (Element) i.next();
            if (logoff) {
                farm.removeChild(s);
            } else if (s.getAttribute("state").equals("active")) {
                s.setAttribute("state", "disconnected");
            }
        }
        for (Iterator i = children(req, "ticket").iterator(); i.hasNext();) {
            tags.remove(((Element) i.next()).getAttribute("tag"));
        }
    }

    private void powerOff(Element req) throws Fail {
        Element u = user(req);
        String name = text(req, "machine-name");
        Element app = findApp(name);
        if (app == null || !app.getAttribute("is-desktop").equals("true")) {
            throw new Fail("ResourceNotFound", "No desktop " + name);
        }
        if (!mayUse(app, u)) {
            throw new Fail("AccessDeniedToUser", id(u) + " may not use " + name);
        }
        if (!texts(app, "permission").contains("machine-poweroff")) {
            throw new Fail("OperationNotPermitted", name + " may not be powered off");
        }
        Element m = machine(app, u);
        if (m == null) {
            throw new Fail("NoMachineFoundForUser", "No machine of " + name + " for " + id(u));
        }
        if (m.getAttribute("state").equals("maintenance")) {
            throw new Fail("WorkstationInMaintenancePowerOff", "The machine is in maintenance");
        }
        if (m.getAttribute("state").equals("starting")) {
            throw new Fail("OperationInProgress", "The machine is starting");
        }
        m.setAttribute("state", "off");
        m.removeAttribute("retry-key");
        for (Iterator i = children(farm, "session").iterator(); i.hasNext();) {
            Element s = (Element) i.next();
            if (s.getAttribute("server").equals(m.getAttribute("server"))) {
                farm.removeChild(s);
            }
        }
    }

    // ---- data

    /** The user the request's credentials stand for, checked; null for a guest. */
    private Element user(Element req) throws Fail {
        Element c = child(req, "credentials");
        String kind = c == null ? "" : c.getAttribute("kind");
        if (kind.equals("guest")) {
            return null;
        }
        Element u = c == null ? null : findUser(c.getAttribute("user"), c.getAttribute("domain"));
        if (kind.equals("sid")) {
            if (u == null) {
                throw new Fail("UserNotFound", "No user " + c.getAttribute("user"));
            }
            return u;
        }
        if (!kind.equals("password") || u == null || !u.getAttribute("password").equals(c.getAttribute("password"))) {
            throw new Fail("InvalidCredentials", "Invalid credentials");
        }
        if (u.getAttribute("must-change").equals("true")) {
            throw new Fail("CharlotteErrorCredentialsMustChange", "The password must be changed");
        }
        return u;
    }

    /** The user of that name (and domain, when given), or null. */
    private Element findUser(String name, String domain) {
        for (Iterator i = children(farm, "user").iterator(); i.hasNext();) {
            Element u = (Element) i.next();
            if (u.getAttribute("name").equalsIgnoreCase(name)
                && (domain.length() == 0 || u.getAttribute("domain").equalsIgnoreCase(domain))) {
                return u;
            }
        }
        return null;
    }

    /** "DOMAIN\name" of a user, "guest" for none. */
    private static String id(Element u) {
        return u == null ? "guest" : u.getAttribute("domain") + "\\" + u.getAttribute("name");
    }

    private boolean mayUse(Element app, Element u) {
        List access = words(app.getAttribute("access"));
        if (access.contains(EVERYONE)) {
            return true;
        }
        if (u == null) {
            return false;
        }
        List sids = texts(u, "group-sid");
        sids.add(u.getAttribute("sid"));
        sids.retainAll(access);
        return !sids.isEmpty();
    }

    private Element findApp(String name) {
        return find("app", "name", name);
    }

    /** The user's machine for a desktop, or null. */
    private Element machine(Element app, Element u) {
        for (Iterator i = children(farm, "machine").iterator(); i.hasNext();) {
            Element m = (Element) i.next();
            if (m.getAttribute("desktop").equals(app.getAttribute("name")) && m.getAttribute("user").equalsIgnoreCase(id(u))) {
                return m;
            }
        }
        return null;
    }

    private List sessions(Element u) {
        List list = new ArrayList();
        for (Iterator i = children(farm, "session").iterator(); i.hasNext();) {
            Element s = (Element) i.next();
            if (s.getAttribute("user").equalsIgnoreCase(id(u))) {
                list.add(s);
            }
        }
        return list;
    }

    private Element find(String tag, String attr, String value) {
        for (Iterator i = children(farm, tag).iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            if (e.getAttribute(attr).equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** "dot" or "dns" by the host part, with "-port" when a port is given. */
    private static String typeOf(String address) {
        int colon = address.indexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        return (host.matches("[0-9.]+") ? "dot" : "dns") + (colon < 0 ? "" : "-port");
    }

    /** A new string no earlier answer has used. */
    private String fresh(String prefix) {
        return prefix + (++serial) + Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
    }

    // ---- XML

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new DefaultHandler());
        return b;
    }

    private static List children(Element e, String name) {
        List list = new ArrayList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add(n);
            }
        }
        return list;
    }

    private static Element child(Element e, String name) {
        List list = children(e, name);
        return list.isEmpty() ? null : (Element) list.get(0);
    }

    private static List texts(Element e, String name) {
        List list = new ArrayList();
        for (Iterator i = children(e, name).iterator(); i.hasNext();) {
            list.add(((Element) i.next()).getTextContent().trim());
        }
        return list;
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    private static List words(String s) {
        List list = new ArrayList();
        String[] parts = s.trim().split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                list.add(parts[i]);
            }
        }
        return list;
    }

    private static Element add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }
}
