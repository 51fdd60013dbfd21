/*
 * Chosen per pool, and only LOAD_BALANCER makes ServicePool rotate its starting service.
 */
package com.pelvaro.wing.util.serviceselector;

/**
 * How a ServicePool orders its services: always in configured order, or round robin.
 */
public enum ServiceSelectorType {
    FAILOVER, LOAD_BALANCER
}
