/*
 * A token whose user identity is always "*", standing for every user.
 */
package com.pelvaro.authentication.tokens;

/** A token that stands for every user, used to ask about resources regardless of who may use them. */
public class AllUserToken extends AccessToken {

    public String getUserIdentity() {
        return "*";
    }
}
