package com.pelvaro.wing.core;

/**
 * How complete a query result is, from lowest to highest precedence.
 */
public enum QueryStatus {
    NOT_APPLICABLE, FULL, PARTIAL_TEMPORARY, PARTIAL_PERSISTENT;

    /** @return true when this status outranks the other (a null other is outranked) */
    public boolean isHigherPrecedenceThan(QueryStatus other) {
        return other == null || ordinal() > other.ordinal();
    }
}
