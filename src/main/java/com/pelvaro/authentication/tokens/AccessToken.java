package com.pelvaro.authentication.tokens;

/** A user's credentials as handed in by the host; tokens compare by identity. */
public abstract class AccessToken {

    /** @return the name that identifies the user of this token. */
    public abstract String getUserIdentity();
}
