/*
 * Sends the old and new password under the given token in a ChangePassword request. Success shows
 * only as Transact returning without an exception, since the reply is not read.
 */
package com.pelvaro.wing.core.xmlclient.transactions.admin;

import com.pelvaro.authentication.tokens.AccessToken;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.transactions.XmlTransaction;

import org.w3c.dom.Element;

/**
 * Changes a user's password at the service.
 */
public class ChangePasswordTransaction extends XmlTransaction
{
    private String oldPassword;
    private String newPassword;

    public ChangePasswordTransaction(IOConfig io, AccessToken token, String oldPassword,
                                     String newPassword, MPSConnectionConfig connection)
    {
        super(io, connection, "ChangePassword");
        setAccessToken(token);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    protected void writeRequest(Element root)
    {
        // A null password leaves its element out instead of sending it empty.
        addText(root, "old-password", oldPassword);
        addText(root, "new-password", newPassword);
    }

    protected void readReply(Element reply)
    {
        // A success reply carries nothing.
    }
}
