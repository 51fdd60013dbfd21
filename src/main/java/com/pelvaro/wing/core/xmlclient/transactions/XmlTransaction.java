/*
 * Builds an XML request document, posts it and hands the reply to a subclass. Transact creates a
 * root named after the request and adds a credentials element when a token is set. It then adds
 * one access-condition child per condition name and calls writeRequest. After io.post it checks
 * the reply's root tag: an error element becomes an exception, and a reply element goes to
 * readReply. Any IllegalArgumentException raised while reading the reply is rewrapped as a
 * WireException; this includes those from requiredText and from number parsing. The static helpers
 * skip null values and look only at direct children.
 */
package com.pelvaro.wing.core.xmlclient.transactions;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.authentication.tokens.AllUserToken;
import com.pelvaro.authentication.tokens.GuestToken;
import com.pelvaro.authentication.tokens.PasswordBasedToken;
import com.pelvaro.authentication.tokens.SIDBasedToken;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.TransactionStatusException;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.wing.types.AccessConditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One request to an XML service and its reply. This base class writes the request document
 * with the credentials and access conditions, posts it, and turns error replies into
 * exceptions; subclasses write their own elements and read their reply.
 */
public abstract class XmlTransaction
{
    private final IOConfig io;
    private final MPSConnectionConfig connection;
    private final String requestName;
    /**
     * Optional; null means no credentials element. Read only inside Transact, so it must be set
     * before that call.
     */
    private AccessToken token;
    private AccessConditions conditions;

    protected XmlTransaction(IOConfig io, MPSConnectionConfig connection, String requestName)
    {
        this.io = io;
        this.connection = connection;
        this.requestName = requestName;
    }

    public void setAccessToken(AccessToken token)
    {
        this.token = token;
    }

    public void setAccessConditions(AccessConditions conditions)
    {
        this.conditions = conditions;
    }

    /**
     * Sends the request and reads the reply. Throws WireException when the exchange fails and
     * TransactionStatusException when the service answers with an error.
     */
    public void Transact()
    {
        Document doc;
        try
        {
            // A fresh empty document on every call, so a repeated Transact never carries elements
            // over from an earlier request.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException("No usable XML parser: " + e);
        }
        Element root = doc.createElement(requestName);
        doc.appendChild(root);
        if (token != null)
        {
            writeCredentials(root);
        }
        // A null conditions object or a null array adds nothing, and null names inside the array
        // are skipped by addTexts.
        String[] names = conditions == null ? null : conditions.getConditions();
        addTexts(root, "access-condition", names);
        // Subclass elements come after credentials and conditions, so the root's children always
        // appear in that order.
        writeRequest(root);

        // post is outside the try below, so an IllegalArgumentException from the exchange itself
        // is not rewrapped as MalformedReply.
        Element reply = io.post(connection, doc).getDocumentElement();
        try
        {
            if ("error".equals(reply.getTagName()))
            {
                // error returns the exception for a well-formed error reply. It throws
                // IllegalArgumentException itself only when the id is missing, and the catch below
                // turns that into MalformedReply.
                throw error(reply);
            }
            if (!"reply".equals(reply.getTagName()))
            {
                throw new IllegalArgumentException("unexpected reply <" + reply.getTagName() + ">");
            }
            readReply(reply);
        }
        catch (IllegalArgumentException e)
        {
            // Covers a missing error id, a root that is neither error nor reply, and a non-numeric
            // int property (NumberFormatException is an IllegalArgumentException). It also covers
            // anything readReply throws. Only the message is kept.
            throw new WireException("MalformedReply", requestName + ": " + e.getMessage());
        }
    }

    private void writeCredentials(Element root)
    {
        // The tests run in order, so a token matching several classes gets the first kind. Any
        // token that is none of the first three is sent as sid.
        String kind = token instanceof GuestToken ? "guest"
            : token instanceof AllUserToken ? "all"
            : token instanceof PasswordBasedToken ? "password" : "sid";
        String user = null;
        String domain = null;
        String password = null;
        if (token instanceof SIDBasedToken)
        {
            user = ((SIDBasedToken) token).getUser();
            domain = ((SIDBasedToken) token).getDomain();
        }
        if (token instanceof PasswordBasedToken)
        {
            password = ((PasswordBasedToken) token).getPassword();
        }
        // addEmpty drops null values, so a token that is neither SID- nor password-based sends
        // only the kind attribute.
        addEmpty(root, "credentials",
                 new String[] { "kind", kind, "user", user, "domain", domain, "password", password });
    }

    /** Builds the exception for an error reply; a bad request counts as a failed exchange. */
    private RuntimeException error(Element error)
    {
        String id = error.getAttribute("id");
        // getAttribute gives an empty string, not null, for an absent attribute, hence the length
        // test.
        if (id.length() == 0)
        {
            throw new IllegalArgumentException("error without id");
        }
        // A bad request becomes a WireException with the error's message, and its properties are
        // not read.
        if ("CharlotteErrorBadRequest".equals(id))
        {
            return new WireException(id, error.getAttribute("message"));
        }
        Map properties = new HashMap();
        List list = children(error, "property");
        for (int i = 0; i < list.size(); i++)
        {
            Element p = (Element) list.get(i);
            String value = p.getTextContent().trim();
            // type="int" stores an Integer and anything else stores the trimmed String. For
            // example, <property name="n" type="int"> 5 </property> maps n to 5. A repeated name
            // keeps the last value.
            properties.put(p.getAttribute("name"),
                           "int".equals(p.getAttribute("type")) ? (Object) Integer.valueOf(value) : value);
        }
        return new TransactionStatusException(id, requestName, properties);
    }

    /** Adds the request's own elements to the root. */
    protected abstract void writeRequest(Element root);

    /** Reads a successful reply; an IllegalArgumentException marks the reply malformed. */
    protected abstract void readReply(Element reply);

    /** Adds a child with the text and attribute name/value pairs; nothing when text is null. */
    protected static Element addText(Element parent, String name, String text, String... attrs)
    {
        // A null text adds nothing, not even the attributes, so callers can pass optional values
        // unchecked.
        if (text == null)
        {
            return null;
        }
        Element e = addEmpty(parent, name, attrs);
        e.setTextContent(text);
        return e;
    }

    /** Adds a child with the attribute name/value pairs, leaving out null values. */
    protected static Element addEmpty(Element parent, String name, String... attrs)
    {
        Element e = parent.getOwnerDocument().createElement(name);
        // A trailing unpaired entry is ignored: with three entries only the first pair is read. A
        // pair whose value is null is skipped.
        for (int i = 0; i + 1 < attrs.length; i += 2)
        {
            if (attrs[i + 1] != null)
            {
                e.setAttribute(attrs[i], attrs[i + 1]);
            }
        }
        parent.appendChild(e);
        return e;
    }

    /** Adds one child per non-null text; nothing when texts is null. */
    protected static void addTexts(Element parent, String name, Object[] texts)
    {
        // The null test in the loop condition makes a null array give zero iterations. Each entry
        // is written through toString.
        for (int i = 0; texts != null && i < texts.length; i++)
        {
            if (texts[i] != null)
            {
                addText(parent, name, texts[i].toString());
            }
        }
    }

    /** The direct child elements with the given name. */
    protected static List children(Element parent, String name)
    {
        List result = new ArrayList();
        // Only direct children, in document order. Text nodes and deeper descendants are ignored.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && name.equals(n.getNodeName()))
            {
                result.add(n);
            }
        }
        return result;
    }

    /** The first direct child with the given name, or null. */
    protected static Element child(Element parent, String name)
    {
        List list = children(parent, name);
        return list.isEmpty() ? null : (Element) list.get(0);
    }

    /** The trimmed text of the first child with the given name, or null. */
    protected static String text(Element parent, String name)
    {
        Element e = child(parent, name);
        // An empty element yields an empty string, not null, so only an absent element reads as
        // null and requiredText accepts an empty one.
        return e == null ? null : e.getTextContent().trim();
    }

    /** The text of the first child with the given name; IllegalArgumentException when absent. */
    protected static String requiredText(Element parent, String name)
    {
        String text = text(parent, name);
        if (text == null)
        {
            throw new IllegalArgumentException("missing <" + name + ">");
        }
        return text;
    }

    /** The trimmed texts of all children with the given name. */
    protected static List texts(Element parent, String name)
    {
        List list = children(parent, name);
        List result = new ArrayList();
        for (int i = 0; i < list.size(); i++)
        {
            result.add(((Element) list.get(i)).getTextContent().trim());
        }
        return result;
    }

    /** The attribute's value, or null when the element or the attribute is absent. */
    protected static String attr(Element e, String name)
    {
        // hasAttribute separates a missing attribute from an empty one, which getAttribute alone
        // cannot do.
        return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
