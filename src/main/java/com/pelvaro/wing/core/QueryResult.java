/*
 * Pairs the resources a source found with a QueryStatus; notApplicable builds the empty result a
 * source gives when the query does not concern it.
 */
package com.pelvaro.wing.core;

/**
 * The resources a source found for a query, with how complete the answer is.
 */
public class QueryResult {

    private Resource[] resources;
    private QueryStatus status;

    /** @return a result with no resources, for a source the query does not concern */
    public static QueryResult notApplicable() {
        return new QueryResult(new Resource[0], QueryStatus.NOT_APPLICABLE);
    }

    /**
     * Keeps the array as given rather than copying it, so later changes by the caller show through
     * getResources.
     */
    public QueryResult(Resource[] resources, QueryStatus status) {
        this.resources = resources;
        this.status = status;
    }

    public Resource[] getResources() {
        return resources;
    }

    public QueryStatus getStatus() {
        return status;
    }
}
