/*
 * Turns the localizable message into text with String.valueOf at construction, so a null message
 * becomes "null".
 */
package com.pelvaro.wing.config;

import com.pelvaro.wing.util.LocalizableString;

/**
 * Thrown when a configuration is invalid; the message is the formatted localizable text.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(LocalizableString message) {
        super(String.valueOf(message));
    }
}
