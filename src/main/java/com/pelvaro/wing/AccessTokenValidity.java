/*
 * Holds the result of a token check together with optional password details. The result is fixed
 * at construction. The warning flag defaults to false and the day count to -1, and both keep these
 * values until a setter is called. A count of -1 therefore means the service gave none, not that
 * the password has expired.
 */
package com.pelvaro.wing;

import com.pelvaro.wing.types.AccessTokenValidationResult;

/** The outcome of checking an access token, with password expiry details when the service gave them. */
public class AccessTokenValidity {

    private AccessTokenValidationResult validationResult;
    private boolean passwordWarningRequired;
    private int daysUntilPasswordExpiry = -1;

    public AccessTokenValidity(AccessTokenValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    public AccessTokenValidationResult getValidationResult() {
        return validationResult;
    }

    public void setPasswordWarningRequired(boolean passwordWarningRequired) {
        this.passwordWarningRequired = passwordWarningRequired;
    }

    public boolean isPasswordWarningRequired() {
        return passwordWarningRequired;
    }

    public void setDaysUntilPasswordExpiry(int daysUntilPasswordExpiry) {
        this.daysUntilPasswordExpiry = daysUntilPasswordExpiry;
    }

    /** @return the days left before the password expires, or -1 when unknown. */
    public int getDaysUntilPasswordExpiry() {
        return daysUntilPasswordExpiry;
    }
}
