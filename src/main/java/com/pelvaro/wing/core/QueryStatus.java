/*
 * Ranks completeness by declaration order: PARTIAL_PERSISTENT (ordinal 3) outranks FULL (ordinal
 * 1), so reordering the constants changes precedence.
 */
package com.pelvaro.wing.core;

/**
 * How complete a query result is, from lowest to highest precedence.
 */
public enum QueryStatus {
    NOT_APPLICABLE, FULL, PARTIAL_TEMPORARY, PARTIAL_PERSISTENT;

    /** @return true when this status outranks the other */
    public boolean isHigherPrecedenceThan(QueryStatus other) {
        return ordinal() > other.ordinal();
    }
}
