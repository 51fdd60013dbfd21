/*
 * Lists the outcomes of a token check. Two success values separate a plain success from one inside
 * the expiry period, and isSuccess treats both as success.
 */
package com.pelvaro.wing.types;

/** The result of checking an access token with a source. */
public enum AccessTokenValidationResult {
    SUCCESS, SUCCESS_IN_EXPIRY_PERIOD, FAILED, FAILED_SECRET_EXPIRED, FAILED_NOT_LICENSED;

    /** @return true for SUCCESS and SUCCESS_IN_EXPIRY_PERIOD. */
    public boolean isSuccess() {
        return this == SUCCESS || this == SUCCESS_IN_EXPIRY_PERIOD;
    }
}
