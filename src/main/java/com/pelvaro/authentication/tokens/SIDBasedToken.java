/*
 * Names a domain user by user and domain, both fixed at construction, and carries a SID and group
 * SIDs. These start null and are filled in later through the setters. getUserIdentity joins domain
 * and user with a backslash, so domain "CORP" and user "ann" give "CORP\ann", and a null domain
 * gives the bare user name.
 */
package com.pelvaro.authentication.tokens;

/** A token naming a domain user, with the user's SID and group SIDs once they are known. */
public class SIDBasedToken extends AccessToken {

    private String user;
    private String domain;
    private String userSid;
    private String[] groupSids;

    public SIDBasedToken(String user, String domain) {
        this.user = user;
        this.domain = domain;
    }

    public String getUser() {
        return user;
    }

    public String getDomain() {
        return domain;
    }

    public String getUserSid() {
        return userSid;
    }

    public String[] getGroupSids() {
        return groupSids;
    }

    public void setUserSid(String userSid) {
        this.userSid = userSid;
    }

    public void setGroupSids(String[] groupSids) {
        this.groupSids = groupSids;
    }

    /** @return "domain\\user", or just the user when there is no domain. */
    public String getUserIdentity() {
        return domain == null ? user : domain + "\\" + user;
    }
}
