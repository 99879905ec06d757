/*
 * Chooses between plain and aggregating execution for a queryable context; implementers supply
 * both paths, and callers go through execute.
 */
package com.mileren.jdbc.exec;

import com.mileren.jdbc.InsightEdgeQueryableContext;

import org.apache.calcite.linq4j.Enumerable;

public interface InsightEdgeQueryExecutor {

    default Enumerable<Object> execute(InsightEdgeQueryableContext context) {
        // Aggregation runs if there is any grouping or any aggregation function.
        if (context.getGroups().isEmpty() && context.getAggregationFunctions().isEmpty()) {
            return executeQuery(context);
        } else {
            return executeAggregation(context);
        }
    }

    Enumerable<Object> executeQuery(InsightEdgeQueryableContext context);

    Enumerable<Object> executeAggregation(InsightEdgeQueryableContext context);

}
