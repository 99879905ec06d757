package com.mileren.analytics_xtreme.batch_index.service;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.openspaces.core.GigaSpace;
import org.openspaces.remoting.ExecutorRemotingProxyConfigurer;

public interface BatchIndexService {

    /**
     * Returns a proxy that sends each call through executor remoting over the given space.
     */
    static BatchIndexService proxy(GigaSpace gigaSpace){
        return new ExecutorRemotingProxyConfigurer<BatchIndexService>(gigaSpace, BatchIndexService.class).proxy();
    }

    void addToIndex(String database, String table, Object value, BatchPartitionValues partition, Instant slice);

    Set<BatchPartitionValues> queryIndex(String database, String table, Object value, QueryOperator operator, Instant from, Instant to);

    Map<Object,ValueDistributionInfo> getIndexValuesDistribution(String database, String table);

    int getCurrentPartitionsCount(String table);

    boolean isValid(String database, String table);
}
