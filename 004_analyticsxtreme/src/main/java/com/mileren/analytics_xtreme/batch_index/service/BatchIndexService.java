/*
 * Remote service for a batch index. Callers get a proxy bound to a GigaSpace, and each method call
 * on it runs as a remoting invocation.
 */
package com.mileren.analytics_xtreme.batch_index.service;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.openspaces.core.GigaSpace;
import org.openspaces.remoting.ExecutorRemotingProxyConfigurer;

public interface BatchIndexService {

    /**
     * Each call builds a new executor-remoting proxy for this interface over the given space.
     */
    static BatchIndexService proxy(GigaSpace gigaSpace){
        return new ExecutorRemotingProxyConfigurer<BatchIndexService>(gigaSpace, BatchIndexService.class).proxy();
    }

    void addToIndex(String tableName, String indexName, Object indexValue, BatchPartitionValues partition, Instant timeSlice);

    Set<BatchPartitionValues> queryIndex(String tableName, String indexName, Object indexValue, QueryOperator queryOperator, Instant lowerBound, Instant upperBound);

    Map<Object,ValueDistributionInfo> getIndexValuesDistribution(String tableName, String indexName);

    int getCurrentPartitionsCount(String tableName);

    boolean isValid(String tableName, String indexName);
}
