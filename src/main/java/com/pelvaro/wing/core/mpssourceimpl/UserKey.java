/*
 * Wraps the token's user identity so traces print it through toString, which returns the identity
 * unchanged; makeUserKey gives null for a null token.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.authentication.tokens.AccessToken;

/**
 * Names the user of an access token, for traces.
 */
class UserKey {
    private final String identity;

    private UserKey(String identity) {
        this.identity = identity;
    }

    /** @return the key, or null for a null token */
    static UserKey makeUserKey(AccessToken token) {
        return token == null ? null : new UserKey(token.getUserIdentity());
    }

    public String toString() {
        return identity;
    }
}
