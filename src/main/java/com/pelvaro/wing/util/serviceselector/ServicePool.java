/*
 * Orders a farm's services for each new request and remembers when each one last failed. order
 * picks a start, which is fixed at zero or rotating, walks the list once round, and moves services
 * whose failure is younger than the bypass time to the back. markFailed stamps a service so that
 * later order calls move it back. Both methods lock the pool, so the rotation and the failure map
 * stay consistent across threads.
 */
package com.pelvaro.wing.util.serviceselector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The services of a farm with the order to try them in and the times they last failed.
 * Services that failed less than the bypass time ago are tried last.
 */
public class ServicePool {

    private ServiceSelectorType type;
    private List services;
    private long bypassMillis;
    /** service -> time of its last failure (monotonic milliseconds) */
    private Map failures = new HashMap();
    private int next = 0;

    public ServicePool(ServiceSelectorType type, List services, long bypassMillis) {
        if (services.isEmpty()) throw new IllegalArgumentException("Service list must not be empty");
        this.type = type;
        // Copied so that later changes to the caller's list can't alter the order or its size,
        // which order uses as the modulus.
        this.services = new ArrayList(services);
        this.bypassMillis = bypassMillis;
    }

    /**
     * @return the services in the order to try them for one new request: configured order for
     * FAILOVER, starting one place further on each call for LOAD_BALANCER, with recently failed
     * services moved to the end in their relative order
     */
    public synchronized List order() {
        int n = services.size();
        int start = 0;
        if (type == ServiceSelectorType.LOAD_BALANCER) {
            start = next;
            // With three services, successive calls start at 0, 1, 2 and then 0 again. Any type
            // other than LOAD_BALANCER always starts at 0.
            next = (next + 1) % n;
        }
        long now = now();
        List ordered = new ArrayList(n);
        List failed = new ArrayList();
        for (int i = 0; i < n; i++) {
            Object service = services.get((start + i) % n);
            Long failedAt = (Long) failures.get(service);
            // Bypassed services are kept at the end rather than dropped, so the caller can still
            // reach them when every other service fails.
            if (failedAt != null && now - failedAt.longValue() < bypassMillis) {
                failed.add(service);
            } else {
                // An expired stamp of a listed service is dropped here, so a later failure starts
                // a new bypass period.
                failures.remove(service);
                ordered.add(service);
            }
        }
        ordered.addAll(failed);
        return ordered;
    }

    /** Records that the service failed now. */
    public synchronized void markFailed(Object service) {
        failures.put(service, Long.valueOf(now()));
    }

    private static long now() {
        // nanoTime keeps failure ages correct even if the wall clock is changed.
        return System.nanoTime() / 1000000L;
    }
}
