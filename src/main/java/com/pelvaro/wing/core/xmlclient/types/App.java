/*
 * Parses one app element into a map of its attributes plus lists of icons, file types, cookies and
 * permissions, then answers the many typed getters from that map. Strings come back raw, flags are
 * true only for the text "true", and numbers fall back to 0 when missing or unreadable. setDetails
 * lets a second description of the app overlay the first, so getters read after a merge see the
 * merged values. The child lists are gathered with getElementsByTagName, which searches all
 * descendants and not just direct children.
 */
package com.pelvaro.wing.core.xmlclient.types;

import com.pelvaro.wing.Icon;
import com.pelvaro.wing.Icon4Bpp;
import com.pelvaro.wing.core.xmlclient.util.NameValueTargetTriplet;
import com.pelvaro.wing.types.FileType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * One published application, desktop, document or session as an XML service describes it in an
 * app element: its attributes by wire name, plus icons, file types, cookies and permissions.
 */
public class App
{
    /**
     * Maps attribute names to string values. setDetails can overwrite entries but never removes
     * them.
     */
    private Map attributes = new HashMap();
    private List icons = new ArrayList();
    private List fileTypes = new ArrayList();
    private List cookies = new ArrayList();
    private List permissions = new ArrayList();

    /** Reads an app element; a bad number or icon encoding throws IllegalArgumentException. */
    public App(Element app)
    {
        NamedNodeMap attrs = app.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        NodeList list = app.getElementsByTagName("icon");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element e = (Element) list.item(i);
            // The MIME decoder skips line breaks inside the base64 text; other characters outside
            // the alphabet throw IllegalArgumentException.
            byte[] data = Base64.getMimeDecoder().decode(e.getTextContent().trim());
            // getAttribute returns "" for an absent attribute, and parseInt rejects that with
            // NumberFormatException, which is a subclass of IllegalArgumentException.
            int size = Integer.parseInt(e.getAttribute("size"));
            int depth = Integer.parseInt(e.getAttribute("depth"));
            // Depth 4 gets Icon4Bpp; every other depth uses the general Icon with its depth passed
            // along.
            icons.add(depth == 4 ? new Icon4Bpp(data, size) : new Icon(data, size, depth));
        }
        list = app.getElementsByTagName("file-type");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element e = (Element) list.item(i);
            // texts searches below this file-type element only, so each FileType gets just its own
            // mime and extension children.
            fileTypes.add(new FileType(texts(e, "mime"), texts(e, "extension")));
        }
        list = app.getElementsByTagName("cookie");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element e = (Element) list.item(i);
            // Absent attributes become empty strings here, not null.
            cookies.add(new NameValueTargetTriplet(e.getAttribute("name"), e.getAttribute("value"),
                                                   e.getAttribute("target")));
        }
        // Because the search covers all descendants, permission elements nested anywhere inside
        // the app are collected too, not only its direct children.
        permissions.addAll(Arrays.asList(texts(app, "permission")));
    }

    /**
     * Returns the trimmed text of every descendant element with this name, in document order. If
     * there are none, the array is empty.
     */
    private static String[] texts(Element parent, String name)
    {
        NodeList list = parent.getElementsByTagName(name);
        String[] result = new String[list.getLength()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = list.item(i).getTextContent().trim();
        }
        return result;
    }

    private String get(String name)
    {
        return (String) attributes.get(name);
    }

    /**
     * A missing attribute is null and reads as false.
     */
    private boolean flag(String name)
    {
        return "true".equals(get(name));
    }

    /** A missing or unreadable number reads as 0. */
    private int number(String name)
    {
        try
        {
            // parseInt(null) also throws NumberFormatException, so a missing attribute gives 0
            // through the catch. Spaces are not trimmed, so " 12 " gives 0 as well.
            return Integer.parseInt(get(name));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** Puts the other app's attributes over this one's and takes the lists the other has. */
    public void setDetails(App other)
    {
        attributes.putAll(other.attributes);
        // The other app's lists are taken by reference, so both apps then share them. An empty
        // list in other leaves this app's list unchanged.
        if (!other.icons.isEmpty()) icons = other.icons;
        if (!other.fileTypes.isEmpty()) fileTypes = other.fileTypes;
        if (!other.cookies.isEmpty()) cookies = other.cookies;
        if (!other.permissions.isEmpty()) permissions = other.permissions;
    }

    /** The settings are held by the app itself. */
    public App getSettings()
    {
        return this;
    }

    /** All icons the service sent, as Icon objects. */
    public List getIconData()
    {
        return icons;
    }

    /** The first 32 pixel 4-bit icon, or null. */
    public Icon getIcon()
    {
        for (int i = 0; i < icons.size(); i++)
        {
            Icon icon = (Icon) icons.get(i);
            // Only an exact match counts. A 32 pixel 8-bit icon or a 16 pixel 4-bit icon is
            // skipped, and the first match in document order wins.
            if (icon.getSize() == 32 && icon.getColorDepth() == 4)
            {
                return icon;
            }
        }
        return null;
    }

    public FileType[] getFileTypes()
    {
        return (FileType[]) fileTypes.toArray(new FileType[0]);
    }

    public NameValueTargetTriplet[] getClientCookies()
    {
        return (NameValueTargetTriplet[]) cookies.toArray(new NameValueTargetTriplet[0]);
    }

    public List getPermissions()
    {
        return permissions;
    }

    /** The client types, split at spaces, or null when none were sent. */
    public String[] getClientTypes()
    {
        String types = get("client-types");
        // " a  b " gives ["a", "b"]. A present but blank attribute gives [""], because splitting
        // an empty string returns one empty element.
        return types == null ? null : types.trim().split("\\s+");
    }

    public String getAppName() { return get("name"); }
    public String getDisplayName() { return get("display-name"); }
    public String getFolder() { return get("folder"); }
    /**
     * All number getters share this path, so an absent or malformed attribute reads as 0 and not
     * as an error.
     */
    public int getSequenceNum() { return number("sequence"); }
    public boolean getAppIsDesktop() { return flag("is-desktop"); }
    public boolean getAppIsContent() { return flag("is-content"); }
    public boolean getDisabled() { return flag("disabled"); }
    public String getServerType() { return get("server-type"); }
    public String getPublisherName() { return get("publisher"); }
    public String getDescription() { return get("description"); }
    public String getContentAdr() { return get("content-address"); }
    public boolean getSSLEnabled() { return flag("ssl"); }
    public boolean getDesktop() { return flag("show-on-desktop"); }
    public boolean getStartmenu() { return flag("start-menu"); }
    public String getStartmenuRoot() { return get("start-menu-root"); }
    public String getStartmenuPath() { return get("start-menu-path"); }
    public boolean getRemoteAccessEnabled() { return flag("remote-access"); }
    public String getWindowType() { return get("window-type"); }
    public int getWindowWidth() { return number("window-width"); }
    public int getWindowHeight() { return number("window-height"); }
    public int getWindowPercentage() { return number("window-percent"); }
    public int getColorDepth() { return number("color-depth"); }
    public String getSoundType() { return get("sound"); }
    public String getEncryptionLevel() { return get("encryption"); }
    public String getRadeInitialApp() { return get("rade-initial-app"); }
    public String getRadeExtraCmdLine() { return get("rade-extra-cmdline"); }
    public String getRadeRunSaferLevel() { return get("rade-run-safer-level"); }
    public String getRadeOfflineMode() { return get("rade-offline-mode"); }
    public String getRadeLicenseType() { return get("rade-license-type"); }
    public String getHostId() { return get("host-id"); }
    public String getHostIdType() { return get("host-id-type"); }
    public String getSessionId() { return get("session-id"); }
}
