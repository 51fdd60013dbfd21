/*
 * Holds only the bundle name, and each getBundle call resolves it anew through
 * ResourceBundle.getBundle with the default locale.
 */
package com.pelvaro.wing.util;

import java.util.ResourceBundle;

/**
 * Loads the resource bundle of a given name for the default locale.
 */
public class ResourceBundleFactory {

    private String bundleName;

    public ResourceBundleFactory(String bundleName) {
        this.bundleName = bundleName;
    }

    /** @throws java.util.MissingResourceException when no bundle of that name exists */
    public ResourceBundle getBundle() {
        return ResourceBundle.getBundle(bundleName);
    }
}
