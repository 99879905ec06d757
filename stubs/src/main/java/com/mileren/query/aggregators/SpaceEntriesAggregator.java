/*
 * Stand-in for the data grid platform's aggregator: folds the matching entries into one value
 * (served by no registry).
 */
package com.mileren.query.aggregators;

import java.io.Serializable;

public abstract class SpaceEntriesAggregator implements Serializable {

    public abstract void aggregate(SpaceEntriesAggregatorContext context);

    public abstract Object getFinalResult();
}
