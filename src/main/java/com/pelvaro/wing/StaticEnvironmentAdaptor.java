/*
 * Host services that do not depend on a user or request; getConfigurationValue is how components
 * read named settings.
 */
package com.pelvaro.wing;

import com.pelvaro.wing.util.ResourceBundleFactory;

/** What the host offers every component for its whole life: logging, configuration values and message bundles. */
public interface StaticEnvironmentAdaptor {

    Logger getDiagnosticLogger();

    /** @return the named configuration value, or null when it is not set. */
    String getConfigurationValue(String name);

    ResourceBundleFactory getResourceBundleFactory(String bundleName);
}
