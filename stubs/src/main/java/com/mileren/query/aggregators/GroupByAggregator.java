/*
 * Stand-in for the data grid platform's group-by aggregator: the aggregators it selects, computed
 * per group of the given paths (served by no registry).
 */
package com.mileren.query.aggregators;

import java.io.Serializable;

public class GroupByAggregator implements Serializable {

    private SpaceEntriesAggregator[] aggregators = new SpaceEntriesAggregator[0];
    private String[] groupByPaths = new String[0];

    public GroupByAggregator select(SpaceEntriesAggregator... aggregators) {
        this.aggregators = aggregators;
        return this;
    }

    public GroupByAggregator groupBy(String... paths) {
        this.groupByPaths = paths;
        return this;
    }

    public SpaceEntriesAggregator[] getAggregators() {
        return aggregators;
    }

    public String[] getGroupByPaths() {
        return groupByPaths;
    }
}
