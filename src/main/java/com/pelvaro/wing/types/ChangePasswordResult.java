/*
 * Names five outcomes of a password change, one success and four kinds of failure.
 */
package com.pelvaro.wing.types;

/** The outcome of a password change. */
public enum ChangePasswordResult {
    SUCCESS, USER_OR_OLD_INVALID, NEW_INVALID, FAILED_CONSISTENCY_CHECK, UNKNOWN_FAILURE
}
