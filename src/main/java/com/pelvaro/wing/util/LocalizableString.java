package com.pelvaro.wing.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;

/**
 * A message given by a bundle key and arguments, formatted with MessageFormat when shown.
 */
public class LocalizableString {

    private ResourceBundleFactory factory;
    private String key;
    private Object[] args;

    public LocalizableString(ResourceBundleFactory factory, String key, Object... args) {
        if (key == null) throw new IllegalArgumentException("Key must be non-null");
        this.factory = factory;
        this.key = key;
        this.args = (args == null) ? new Object[0] : args;
    }

    public String getKey() {
        return key;
    }

    /** @return the formatted message, or the key and arguments when the bundle or key is missing */
    public String toString() {
        try {
            if (factory != null) return MessageFormat.format(factory.getBundle().getString(key), args);
        } catch (MissingResourceException e) {
            // fall through to the raw form
        }
        return (args.length == 0) ? key : key + " " + Arrays.asList(args);
    }
}
