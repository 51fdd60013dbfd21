/*
 * Gives each request its own walk over the shared pool. getService snapshots the pool's order
 * once, then returns the first service not yet in the used set. markFailed and markTried both add
 * to that set, but only markFailed also informs the pool. clearTriedServices empties the set so
 * that every service can be handed out again, still in the first snapshot's order.
 */
package com.pelvaro.wing.core.mpssourceimpl;

import com.pelvaro.wing.Logger;
import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.util.serviceselector.ServicePool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands out the farm's services for one request, each at most once, in the pool's order for
 * that request, taken when the first service is asked for; failures are reported back to the
 * shared pool.
 */
class MPSServiceSelector {
    private final ServicePool pool;
    /** The pool's order, taken on the first getService; null until then. */
    private List services;
    /** Services handed out, tried or failed in this request. */
    private final Set used = new HashSet();

    /**
     * @param pool   the farm's pool, or null when the farm has no services
     * @param logger not used: the facade logs the failures it sees
     */
    MPSServiceSelector(ServicePool pool, Logger logger) {
        this.pool = pool;
    }

    /** @return the next service not yet used in this request, or null when none is left */
    MPSService getService() {
        // With no pool, an empty list makes every call return null.
        if (services == null) services = pool == null ? new ArrayList() : pool.order();
        for (int i = 0; i < services.size(); i++) {
            MPSService service = (MPSService) services.get(i);
            // Set.add returns false for a service already used, so with order [A, B] and A marked
            // failed, the first call returns B.
            if (used.add(service)) return service;
        }
        return null;
    }

    /** Skips the service for this request and has the pool put it last for a while. */
    void markFailed(MPSService service) {
        used.add(service);
        if (pool != null) pool.markFailed(service);
    }

    void markTried(MPSService service) {
        used.add(service);
    }

    void clearTriedServices() {
        used.clear();
    }
}
