/*
 * Lists five encryption levels, declared from basic up to 128-bit RC5.
 */
package com.pelvaro.wing.types;

/** The encryption level of an application session. */
public enum EncryptionLevel {
    BASIC, RC5_LOGIN, RC5_40, RC5_56, RC5_128
}
