/*
 * Asks the service for the SIDs of the user behind an access token. The token is attached when the
 * object is built, and the request body carries only the desired-info element. readReply stores
 * the user SID and the group SID list for the two getters, which return null until a reply has
 * been read.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Looks up the SIDs of a token's user and groups without checking a password.
 */
public class UserIdentityTransaction extends XmlTransaction
{
    private String desiredInfo;
    private String userSid;
    /**
     * Raw List holding whatever texts returned for the group-sid elements; it stays null before a
     * reply is read.
     */
    private List groupSids;

    public UserIdentityTransaction(IOConfig io, AccessToken token, MPSService service)
    {
        super(io, service.getConnectionConfig(), "UserIdentity");
        // The token goes to the base class; writeRequest adds no credential element of its own.
        setAccessToken(token);
    }

    public void setDesiredInfo(String desiredInfo)
    {
        this.desiredInfo = desiredInfo;
    }

    protected void writeRequest(Element root)
    {
        addText(root, "desired-info", desiredInfo);
    }

    protected void readReply(Element reply)
    {
        userSid = requiredText(reply, "user-sid");
        groupSids = texts(reply, "group-sid");
    }

    public String getUserSID()
    {
        return userSid;
    }

    public List getUserGroupSIDs()
    {
        return groupSids;
    }
}
