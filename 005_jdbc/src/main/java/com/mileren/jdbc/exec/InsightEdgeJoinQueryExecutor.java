/*
 * Contract for running a join context and returning its rows as an Enumerable.
 */
package com.mileren.jdbc.exec;

import com.mileren.jdbc.InsightEdgeQueryableJoinContext;

import org.apache.calcite.linq4j.Enumerable;

public interface InsightEdgeJoinQueryExecutor {

  Enumerable<Object> execute(InsightEdgeQueryableJoinContext ieJoinContext);

}
