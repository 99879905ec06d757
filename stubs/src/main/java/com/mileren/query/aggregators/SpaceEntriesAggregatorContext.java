/*
 * Stand-in for the data grid platform's view of one matching entry as an aggregator sees it (served
 * by no registry).
 */
package com.mileren.query.aggregators;

public interface SpaceEntriesAggregatorContext {

    Object getPathValue(String path);
}
