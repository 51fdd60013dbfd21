/*
 * A token whose user identity is always the fixed name "guest".
 */
package com.pelvaro.authentication.tokens;

/** The token of an anonymous user. */
public class GuestToken extends AccessToken {

    public String getUserIdentity() {
        return "guest";
    }
}
