/*
 * Builds an AppList request from optional filters set before Transact: client types, a server
 * type, attribute names, icon requests, app names and client details. It reads one App per app
 * element of the reply, plus the bad-apps count. The attribute and icon lists start empty and only
 * grow, so repeated adds accumulate.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;
import com.pelvaro.wing.core.xmlclient.types.App;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Lists the published resources a token may use, with the attributes and icons asked for,
 * optionally only those with the given names.
 */
public class ApplistTransaction extends XmlTransaction
{
    private String[] clientTypes;
    private String serverType;
    private List desiredAttributes = new ArrayList();
    private List iconData = new ArrayList();
    private String[] appNames;
    private String clientName;
    private String clientAddress;
    private String clientAddressType;

    /**
     * Null until a successful Transact, and rebuilt on each one.
     */
    private Vector apps;
    private int badApps;

    public ApplistTransaction(IOConfig io, AccessToken token, MPSService service)
    {
        super(io, service.getConnectionConfig(), "AppList");
        setAccessToken(token);
    }

    public void setClientTypes(String[] types) { clientTypes = types; }
    public void setServerType(String type) { serverType = type; }
    public void addDesiredAttribute(String name) { desiredAttributes.add(name); }
    public void setAppNames(String[] names) { appNames = names; }
    public void setClientName(String name) { clientName = name; }
    public void setClientAddress(String address) { clientAddress = address; }
    public void setClientAddressType(String type) { clientAddressType = type; }

    /** Asks for the icon of this size (pixels), color depth (bits) and format. */
    public void addDesiredIconData(String size, String colorDepth, String format)
    {
        // Stored as name/value pairs ready for addEmpty, so a null size, depth or format drops
        // just that attribute.
        iconData.add(new String[] { "size", size, "depth", colorDepth, "format", format });
    }

    protected void writeRequest(Element root)
    {
        addTexts(root, "client-type", clientTypes);
        addText(root, "server-type", serverType);
        addTexts(root, "desired-attribute", desiredAttributes.toArray());
        for (int i = 0; i < iconData.size(); i++)
        {
            // One icon-data element per request, in the order they were added.
            addEmpty(root, "icon-data", (String[]) iconData.get(i));
        }
        addTexts(root, "app-name", appNames);
        addText(root, "client-name", clientName);
        addText(root, "client-address", clientAddress, "type", clientAddressType);
    }

    protected void readReply(Element reply)
    {
        String bad = attr(reply, "bad-apps");
        // An absent bad-apps attribute counts as 0, and bad-apps=" 3 " reads as 3. A non-numeric
        // value makes parseInt throw NumberFormatException, which Transact reports as a malformed
        // reply.
        badApps = bad == null ? 0 : Integer.parseInt(bad.trim());
        apps = new Vector();
        List list = children(reply, "app");
        for (int i = 0; i < list.size(); i++)
        {
            // Each direct app child is passed whole to the App constructor, in document order.
            apps.add(new App((Element) list.get(i)));
        }
    }

    /** The App of each listed resource. */
    public Vector getAppData()
    {
        return apps;
    }

    /** How many resources the service could not list. */
    public int getNumBadApps()
    {
        return badApps;
    }
}
