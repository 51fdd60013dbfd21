/*
 * Adds a password and an expired flag to a SID-based token. The flag starts false and only
 * expirePassword sets it. setSecret both replaces the password and clears the flag, so a token
 * whose password was changed reads as not expired even if it was marked expired before.
 */
package com.pelvaro.authentication.tokens;

/** A domain user's token carrying a password, which may be marked as expired. */
public class PasswordBasedToken extends SIDBasedToken implements ChangeableSecretToken {

    private String password;
    private boolean passwordExpired;

    public PasswordBasedToken(String user, String domain, String password) {
        super(user, domain);
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /** Replaces the password and clears the expired flag. */
    public void setSecret(String secret) {
        this.password = secret;
        this.passwordExpired = false;
    }

    public void expirePassword() {
        this.passwordExpired = true;
    }

    public boolean isPasswordExpired() {
        return passwordExpired;
    }
}
