/*
 * Routes a single-table context to one of two abstract methods: plain queries when it has neither
 * groups nor aggregation functions, and aggregation otherwise.
 */
package com.mileren.jdbc.exec;

import com.mileren.jdbc.InsightEdgeQueryableSingleTableContext;

import org.apache.calcite.linq4j.Enumerable;

public interface InsightEdgeQuerySingleTableExecutor {

    /**
     * A GROUP BY list alone, or an aggregate alone, is enough to take the aggregation path.
     */
    default Enumerable<Object> execute(InsightEdgeQueryableSingleTableContext singleTableContext) {
        if (singleTableContext.getGroups().isEmpty() &&
                singleTableContext.getAggregationFunctions().isEmpty()) {
            return executeQuery(singleTableContext);
        }
        return executeAggregation(singleTableContext);
    }

    Enumerable<Object> executeQuery(InsightEdgeQueryableSingleTableContext singleTableContext);


    Enumerable<Object> executeAggregation(InsightEdgeQueryableSingleTableContext singleTableContext);
}
