/*
 * Lets a token's secret be swapped in place, for instance after a password change.
 */
package com.pelvaro.authentication.tokens;

/** A token whose secret can be replaced, for instance after a password change. */
public interface ChangeableSecretToken {

    void setSecret(String secret);
}
