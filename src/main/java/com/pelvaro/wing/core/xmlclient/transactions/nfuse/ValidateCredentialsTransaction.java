/*
 * Sends a token's credentials with an optional desired-info element and reads the password expiry
 * details from the reply. The SIDs are read the same way as in UserIdentityTransaction, but they
 * may be absent here. Every getter shows its default (-1, false or null) until readReply has run.
 */
package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Checks a token's credentials and reads the password expiry, and the user's SIDs when asked.
 */
public class ValidateCredentialsTransaction extends XmlTransaction
{
    private String desiredInfo;
    /**
     * -1 means the service gave no expiry. The value keeps that meaning whether no reply has been
     * read yet or the reply left the element out.
     */
    private int daysUntilExpiry = -1;
    private boolean showExpiryWarning;
    private String userSid;
    private List groupSids;

    public ValidateCredentialsTransaction(IOConfig io, AccessToken token, MPSService service)
    {
        super(io, service.getConnectionConfig(), "ValidateCredentials");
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
        String days = text(reply, "days-until-expiry");
        // A missing element keeps the -1 sentinel, while "7" gives 7. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of readReply.
        daysUntilExpiry = days == null ? -1 : Integer.parseInt(days);
        // Only the exact text "true" sets the warning. "TRUE", "yes" or a missing element all read
        // as false, and the constant-first equals never fails on null.
        showExpiryWarning = "true".equals(text(reply, "show-expiry-warning"));
        // These are read with text, which can give null (see the days check above), so a reply
        // without SIDs leaves these fields null.
        userSid = text(reply, "user-sid");
        groupSids = texts(reply, "group-sid");
    }

    public boolean getShowPasswordExpiryWarning()
    {
        return showExpiryWarning;
    }

    /** The days until the password expires, or -1 when the service did not say. */
    public int getDaysUntilPasswordExpiry()
    {
        return daysUntilExpiry;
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
