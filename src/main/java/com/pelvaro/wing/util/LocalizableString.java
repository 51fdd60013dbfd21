/*
 * Keeps a bundle factory, a key and arguments, and formats the message only when toString runs.
 * The bundle is therefore looked up again on every call.
 */
package com.pelvaro.wing.util;

import java.text.MessageFormat;

/**
 * A message given by a bundle key and arguments, formatted with MessageFormat when shown.
 */
public class LocalizableString {

    private ResourceBundleFactory factory;
    private String key;
    private Object[] args;

    public LocalizableString(ResourceBundleFactory factory, String key, Object... args) {
        this.factory = factory;
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    /** @return the bundle's message for the key, with the arguments filled in */
    public String toString() {
        // MessageFormat fills {0}, {1} and so on from args in order, so "{0} failed" with "x"
        // gives "x failed". A single quote in the pattern starts a quoted section, so a literal
        // apostrophe must be written ''.
        return MessageFormat.format(factory.getBundle().getString(key), args);
    }
}
