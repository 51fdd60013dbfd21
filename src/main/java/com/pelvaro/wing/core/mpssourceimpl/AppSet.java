/*
 * Bundles session App records with a QueryStatus so that SessionCache can store both; the Vector
 * is kept as given, and the getter returns that same live Vector.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.wing.core.QueryStatus;

import java.util.Vector;

/**
 * A list of session App records together with how complete the farm's answer was.
 */
class AppSet {
    private final Vector apps;
    private final QueryStatus status;

    AppSet(Vector apps, QueryStatus status) {
        this.apps = apps;
        this.status = status;
    }

    Vector getApps() {
        return apps;
    }

    QueryStatus getStatus() {
        return status;
    }
}
