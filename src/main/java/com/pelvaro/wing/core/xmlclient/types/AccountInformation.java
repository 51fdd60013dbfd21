/*
 * Holds one account's user and domain names, user SID and group SIDs exactly as passed in. Nothing
 * is checked or copied, so getGroupSids returns the very array the caller supplied.
 */
package com.pelvaro.wing.core.xmlclient.types;

/**
 * What the XML service knows of one account: user and domain names, the user's SID and the SIDs
 * of its groups.
 */
public class AccountInformation
{
    private final String user;
    private final String domain;
    private final String userSid;
    private final String[] groupSids;

    public AccountInformation(String user, String domain, String userSid, String[] groupSids)
    {
        this.user = user;
        this.domain = domain;
        this.userSid = userSid;
        this.groupSids = groupSids;
    }

    public String getUser()
    {
        return user;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getUserSid()
    {
        return userSid;
    }

    public String[] getGroupSids()
    {
        return groupSids;
    }

    public String toString()
    {
        return (domain == null ? "" : domain + "\\") + user + " " + userSid + " groups="
            + (groupSids == null ? 0 : groupSids.length);
    }
}
