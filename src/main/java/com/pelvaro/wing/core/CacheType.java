/*
 * USER is the only scope defined, so no other value can be passed.
 */
package com.pelvaro.wing.core;

/**
 * The scope of a cache a Context hands out.
 */
public enum CacheType {
    USER
}
