/*
 * Maintains the batch index in a shared space: per table and index, one document per index value
 * maps time slices to the set of partitions that hold that value. Inserts and statistics updates
 * use optimistic loops: read the document, create it with a write-only write if missing, otherwise
 * apply a change, and repeat when a concurrent writer wins. Queries collect partitions from
 * matching documents within an inclusive time range and then update per-index query statistics. A
 * table info document tracks the partitions seen and the state of each index, and isValid reads
 * that state. Local maps mirror counters and statistics for metric gauges.
 */
package com.mileren.analytics_xtreme.batch_index.service;

import com.mileren.analytics_xtreme.batch_index.BatchIndexUtils;
import com.mileren.analytics_xtreme.batch_index.IndexEntryDocument;
import com.mileren.analytics_xtreme.batch_index.IndexInsertChangeOperation;
import com.mileren.analytics_xtreme.batch_index.IndexState;
import com.mileren.analytics_xtreme.batch_index.statistics.IndexColumnStatsDocument;
import com.mileren.analytics_xtreme.batch_index.statistics.IndexStatistics;
import com.mileren.analytics_xtreme.batch_index.statistics.IndexTableInfoDocument;
import com.mileren.analytics_xtreme.batch_index.statistics.UpdateStatsOnQuery;
import com.mileren.analytics_xtreme.server.AnalyticsXtremeIndexException;
import com.mileren.client.ChangeModifiers;
import com.mileren.client.ChangeOperationResult;
import com.mileren.client.ChangeResult;
import com.mileren.client.ChangeSet;
import com.mileren.client.ChangedEntryDetails;
import com.mileren.client.WriteModifiers;
import com.mileren.internal.client.mutators.CollectionChangeSpaceEntryMutatorResult;
import com.mileren.metrics.BeanMetricManager;
import com.mileren.metrics.Gauge;
import com.mileren.utils.Pair;
import com.torvelio.core.client.SQLQuery;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.openspaces.core.EntryAlreadyInSpaceException;
import org.openspaces.core.GigaSpace;

public class BatchIndexServiceImpl implements BatchIndexService {
    private BeanMetricManager metricsManager;
    /**
     * Per-table count of partitions whose addition to the table info document was made by this
     * instance, incremented only in updateIndexInsertStatistics. The columnStats map below caches
     * the latest statistics per (table, index) pair for the gauges.
     */
    private ConcurrentHashMap<String, Integer> tableStats = new ConcurrentHashMap<>(1);
    /**
     * index stats
     */
    private ConcurrentHashMap<Pair<String, String>, IndexStatistics> columnStats = new ConcurrentHashMap<>(1);
    private GigaSpace indexSpace;
    private boolean registerMetrics;

    public BatchIndexServiceImpl(GigaSpace indexSpace, boolean registerMetrics, BeanMetricManager metricsManager) {
        this.indexSpace = indexSpace;
        this.registerMetrics = registerMetrics;
        this.metricsManager = metricsManager;
    }

    @Override
    public void addToIndex(String tableName, String indexName, Object indexValue,
                           BatchPartitionValues partition, Instant timeSlice) {
        // Checked before the try block, so this exception reaches the caller directly rather than
        // being wrapped like the failures below.
        if (indexValue == null || partition == null || timeSlice == null) {
            throw new AnalyticsXtremeIndexException("can not add index entry with null index/partition/time column");
        }
        try {
            if (BatchIndexUtils.logger.isDebugEnabled())
                BatchIndexUtils.logger.debug("adding " + indexValue + "->" + partition + " to index " +
                        IndexEntryDocument.getTypeName(tableName, indexName) + " in slice " + timeSlice);

            boolean addedToIndex = false;
            // The loop has no retry limit; it ends only when the document for this index value is
            // known to contain the partition in this slice, or when an exception escapes. Each
            // pass rereads the document, so a lost race simply leads to another pass.
            while (!addedToIndex) {
                IndexEntryDocument entry = indexSpace.readById(IndexEntryDocument.getIdQuery(tableName, indexName,
                        indexValue));
                if (entry == null) {
                    // A new document starts with a single slice holding this single partition,
                    // which is why both the newest and oldest slice are set to timeSlice.
                    TreeMap<Instant, Set<BatchPartitionValues>> map = new TreeMap<>();
                    // add the first partition to the map
                    HashSet<BatchPartitionValues> set = new HashSet<>();
                    set.add(partition);
                    map.put(timeSlice, set);
                    IndexEntryDocument indexEntry = new IndexEntryDocument(tableName, indexName)
                            .setIndexValue(indexValue)
                            .setPartitionValues(map)
                            .setNewestTimeSlice(timeSlice)
                            .setOldestTimeSlice(timeSlice);
                    try {
                        // WRITE_ONLY fails if the id already exists, which turns a concurrent
                        // first insert into the retry path below instead of an overwrite.
                        indexSpace.write(indexEntry, WriteModifiers.WRITE_ONLY);
                        // it was successful - we added the index value to the index document
                        addedToIndex = true;
                    } catch (EntryAlreadyInSpaceException exception) {
                        BatchIndexUtils.logger.debug("IndexInsertTask - write of index entry failed, retry read");
                        // someone else has created the entry now, lets retry read
                    } catch (Exception e) {
                        BatchIndexUtils.logger.error("IndexInsertTask - write of index entry failed", e);
                        throw e;
                    }
                } else if (entry.getPartitionValues().containsKey(timeSlice) && entry.getPartitionValues().get
                        (timeSlice).contains(partition)) {
                    // the existing entry contained our time slice and our partition, nothing to do here
                    addedToIndex = true;
                } else {
                    // the index entry exists but does not contain our time slice or our partition
                    ChangeSet changeSet = new ChangeSet()
                            .custom(new IndexInsertChangeOperation(timeSlice, partition));
                    // Example: the document has slice T1 -> {p1} and p2 is being added at T1. The
                    // custom operation is applied in the space to whatever the document holds at
                    // that moment, so concurrent inserts into the same document are not lost.
                    ChangeResult<IndexEntryDocument> changeResult = indexSpace.change(IndexEntryDocument.getIdQuery(tableName, indexName,
                            indexValue), changeSet);
                    // Zero changed entries means the document was no longer found by id, so the
                    // next pass rereads and may create it again.
                    addedToIndex = (changeResult.getNumberOfChangedEntries() == 1);
                }
            }
            // only reach here once the index entry contains the partition in the time slice
            updateIndexInsertStatistics(tableName, partition);
            if (BatchIndexUtils.logger.isDebugEnabled())
                BatchIndexUtils.logger.debug("successfully added " + indexValue + "->" + partition + " to index " +
                        IndexEntryDocument.getTypeName(tableName, indexName) + " in slice " + timeSlice);
        } catch (Exception e) {
            // Every failure inside the try, including the rethrown write errors, reaches the
            // caller as AnalyticsXtremeIndexException with the original as its cause.
            throw new AnalyticsXtremeIndexException("failed to update index " + indexName + " of table " + tableName + ",indexValue = " + indexValue, e);
        }
    }

    @Override
    public Set<BatchPartitionValues> queryIndex(String tableName, String indexName, Object indexValue, QueryOperator queryOperator, Instant lowerBound, Instant upperBound) {
        try {
            if (BatchIndexUtils.logger.isDebugEnabled())
                BatchIndexUtils.logger.debug("querying index " + IndexEntryDocument.getTypeName(tableName, indexName) + " for index value " + indexValue);
            // A set, so a partition found in several slices or several matching documents is
            // counted once in the result and in toScan.
            Set<BatchPartitionValues> result = new HashSet<>();
            // EQUAL reads at most one document by id. Every other operator needs a scan over all
            // documents of this index type.
            if (queryOperator.equals(QueryOperator.EQUAL)) {
                IndexEntryDocument indexEntry = indexSpace.readById(IndexEntryDocument.getIdQuery(tableName, indexName,
                        indexValue));
                if (indexEntry != null && indexEntry.getPartitionValues() != null) {
                    // Both bounds are inclusive; for example, bounds T1 and T3 take slices T1, T2
                    // and T3. The cast requires the stored map to be a TreeMap, and a
                    // ClassCastException here is wrapped by the catch below.
                    NavigableMap<Instant, Set<BatchPartitionValues>> subMap = ((TreeMap<Instant, Set<BatchPartitionValues>>) indexEntry.getPartitionValues()).subMap(lowerBound, true, upperBound, true);
                    subMap.forEach((slice, set) -> {
                        result.addAll(set);
                    });
                }
            } else {
                // The operator's toString is placed directly into the SQL clause, for example
                // "indexValue>?", so each non-EQUAL operator must print as a valid comparison.
                SQLQuery<IndexEntryDocument> sqlQuery = new SQLQuery<>(IndexEntryDocument.getTypeName(tableName, indexName), "indexValue" + queryOperator.toString() + "?");
                sqlQuery.setParameters(indexValue);
                IndexEntryDocument[] indexEntries = indexSpace.readMultiple(sqlQuery);
                for (IndexEntryDocument indexEntry : indexEntries) {
                    if (indexEntry != null && indexEntry.getPartitionValues() != null) {
                        NavigableMap<Instant, Set<BatchPartitionValues>> subMap = ((TreeMap<Instant, Set<BatchPartitionValues>>) indexEntry.getPartitionValues()).subMap(lowerBound, true, upperBound, true);
                        subMap.forEach((slice, set) -> {
                            result.addAll(set);
                        });
                    }
                }
            }
            if (BatchIndexUtils.logger.isDebugEnabled())
                BatchIndexUtils.logger.debug("successfully queried index " + IndexEntryDocument.getTypeName(tableName, indexName) + " for index value " + indexValue);
            // The number of distinct partitions returned is recorded as the partitions the caller
            // must scan.
            updateIndexQueryStatistics(result.size(), tableName, indexName);
            return result;
        } catch (Exception e) {
            throw new AnalyticsXtremeIndexException("failed to query index " + indexName + " of table " + tableName + ",indexValue = " + indexValue, e);
        }
    }

    @Override
    public Map<Object, ValueDistributionInfo> getIndexValuesDistribution(String tableName, String indexName) {
        // An empty SQL clause reads every document of this index type.
        IndexEntryDocument[] documents = indexSpace.readMultiple(new SQLQuery<IndexEntryDocument>(IndexEntryDocument.getTypeName
                (tableName, indexName), ""));
        // The TreeMap orders the result by index value, so index values of one index must be
        // mutually comparable. Failures here are not wrapped, unlike in the methods above.
        TreeMap<Object, ValueDistributionInfo> result = new TreeMap<>();
        for (IndexEntryDocument document : documents) {
            ValueDistributionInfo info = new ValueDistributionInfoImpl();
            // Example: value 42 with slices {T1: {p1, p2}, T2: {p1}} yields a partitions-per-slice
            // map of {T1: 2, T2: 1}.
            document.getPartitionValues().forEach((slice, values) -> {
                info.getPartitionsPerSlice().put(slice, values.size());
            });
            result.put(document.getIndexValue(), info);
        }
        return result;
    }

    @Override
    public int getCurrentPartitionsCount(String tableName) {
        // Counts only inserts seen by this instance since it started; 0 for a table with none.
        return tableStats.getOrDefault(tableName, 0);
    }

    @Override
    public boolean isValid(String tableName, String indexName) {
        // Returns false when the table info document is missing or has no state for the index.
        // Only the Initialized state yields true.
        IndexTableInfoDocument tableInfo = indexSpace.readById(IndexTableInfoDocument.getIdQuery(tableName));
        return tableInfo != null && tableInfo.getInitializationStatus().get(indexName) != null && tableInfo
                .getInitializationStatus().get(indexName).equals(IndexState.Initialized);
    }

    private void updateIndexQueryStatistics(int toScan, String tableName, String indexName) {
        boolean updated = false;
        // Same optimistic pattern as addToIndex: the first query for an index creates the
        // statistics document, and later queries change it in place.
        while (!updated) {
            IndexColumnStatsDocument indexColumnStats = indexSpace.readById(IndexColumnStatsDocument.getIdQuery(tableName, indexName));
            // The initial efficiency compares this query against the partitions currently listed
            // in the table info document, or uses 100 when there are none.
            if (indexColumnStats == null) {
                IndexTableInfoDocument tableInfo = indexSpace.readById(IndexTableInfoDocument.getIdQuery(tableName));
                Set<BatchPartitionValues> seenPartitions = tableInfo == null ? Collections.emptySet() : tableInfo.getCurrentPartitions();
                double lastQueryEfficiency;
                if (seenPartitions.isEmpty()) {
                    // avoid dividing by zero, efficiency is 100 if there's no data in the table
                    lastQueryEfficiency = 100;
                } else {
                    int notToScan = seenPartitions.size() - toScan;
                    // Percentage of partitions the query lets the caller skip. For example, with
                    // 10 partitions and toScan 3, the result is 7*100/10 = 70.
                    lastQueryEfficiency = notToScan * 100.0 / seenPartitions.size();
                }
                // Starts the statistics with one query and this query's efficiency.
                IndexStatistics statistics = new IndexStatistics(1, lastQueryEfficiency);
                try {
                    indexSpace.write(new IndexColumnStatsDocument(tableName)
                            .setIndexName(indexName)
                            .setTableName(tableName)
                            .setStatistics(statistics), WriteModifiers.WRITE_ONLY);
                    updated = true;
                    // Gauges read this local cache, not the space, so they show statistics as last
                    // seen by this instance.
                    columnStats.put(new Pair<>(tableName, indexName), statistics);
                    // Gauges are registered only by the instance whose write created the document.
                    // An instance that finds the document already present takes the change branch
                    // and registers none.
                    if (registerMetrics) {
                        metricsManager.register(tableName + "." + indexName + ".total_hits", new Gauge<Long>() {
                            @Override
                            public Long getValue() throws Exception {
                                return columnStats.get(new Pair<>(tableName, indexName)).getTotalHits();
                            }
                        });
                        metricsManager.register(tableName + "." + indexName + ".average_query_efficiency", new Gauge<Double>() {
                            @Override
                            public Double getValue() throws Exception {
                                return columnStats.get(new Pair<>(tableName, indexName)).getAverageEfficiency();
                            }
                        });
                        metricsManager.register(tableName + "." + indexName + ".last_query_efficiency", new Gauge<Double>() {
                            @Override
                            public Double getValue() throws Exception {
                                return columnStats.get(new Pair<>(tableName, indexName)).getLastQueryEfficiency();
                            }
                        });
                    }
                } catch (EntryAlreadyInSpaceException e) {
                    BatchIndexUtils.logger.debug("updateIndexQueryStatistics - write of IndexColumnStatsDocument failed, retrying read");
                    // lets retry read
                } catch (Exception e) {
                    BatchIndexUtils.logger.error("updateIndexQueryStatistics - write of IndexColumnStatsDocument failed", e);
                    throw e;
                }
            } else {
                // UpdateStatsOnQuery computes the new statistics in the space. Detailed results
                // are requested so the updated statistics object comes back with the change.
                ChangeResult<IndexColumnStatsDocument> changeResult = indexSpace.change(IndexColumnStatsDocument.getIdQuery(tableName, indexName),
                        new ChangeSet().custom(new UpdateStatsOnQuery(tableName, toScan, indexSpace)), ChangeModifiers.RETURN_DETAILED_RESULTS);
                if (changeResult.getNumberOfChangedEntries() == 1) {
                    updated = true;
                    // One operation was sent, so its result is at index 0 of the single changed
                    // entry.
                    IndexStatistics updatedStatistics =
                            (IndexStatistics) changeResult.getResults().iterator().next()
                                    .getChangeOperationsResults().get(0).getResult();
                    columnStats.put(new Pair<>(tableName, indexName), updatedStatistics);
                }
            }
        }
    }

    private void updateIndexInsertStatistics(String tableName, BatchPartitionValues partition) {
        boolean updated = false;
        // Adds the partition to the table's currentPartitions set, creating the table info
        // document on the table's first insert.
        while (!updated) {
            IndexTableInfoDocument indexTableStats = indexSpace.readById(IndexTableInfoDocument.getIdQuery(tableName));
            if (indexTableStats == null) {
                HashSet<BatchPartitionValues> set = new HashSet<>();
                set.add(partition);
                try {
                    // The document starts with only this partition and an empty, concurrent
                    // per-index state map.
                    indexSpace.write(new IndexTableInfoDocument()
                                    .setCurrentPartitions(set)
                                    .setTableName(tableName)
                                    .setInitializationStatus(new ConcurrentHashMap<>())
                            , WriteModifiers.WRITE_ONLY);
                    updated = true;
                    // Counts the partition only once this instance's write has succeeded.
                    tableStats.compute(tableName, (key, val) -> val == null ? 1 : val + 1);
                } catch (EntryAlreadyInSpaceException e) {
                    BatchIndexUtils.logger.debug("updateIndexInsertStatistics - write of IndexTableInfoDocument " +
                            "failed, retrying read");
                    // lets retry read
                } catch (Exception e) {
                    BatchIndexUtils.logger.error("updateIndexInsertStatistics - write of IndexTableInfoDocument failed", e);
                    throw e;
                }
            } else {
                // Already recorded, so neither the document nor the counter changes.
                if (indexTableStats.getCurrentPartitions().contains(partition)) {
                    updated = true;
                } else {
                    // addToCollection is applied in the space, so it reports whether the element
                    // was really added even if another writer added it after the read above.
                    ChangeResult<IndexTableInfoDocument> changeResult = indexSpace.change(IndexTableInfoDocument.getIdQuery(tableName),
                            new ChangeSet().addToCollection("currentPartitions", partition), ChangeModifiers.RETURN_DETAILED_RESULTS);
                    if (changeResult.getNumberOfChangedEntries() == 1) {
                        updated = true;
                        // if partition was actually added to collection, increase the counter
                        boolean collectionChanged = ((CollectionChangeSpaceEntryMutatorResult) changeResult.getResults().iterator().next()
                                .getChangeOperationsResults().get(0).getResult()).isCollectionChanged();
                        // Example: two instances both read a set without p and both send the
                        // change; only the one whose change altered the set increments its
                        // counter.
                        if (collectionChanged) {
                            tableStats.compute(tableName, (key, val) -> val == null ? 1 : val + 1);
                        }
                    }
                }
            }
        }
    }

    public GigaSpace getIndexSpace() {
        return indexSpace;
    }

    /**
     * Replaces the space used by all later calls. Operations already running keep the space they
     * started with only as far as they have already read the field.
     */
    public void setIndexSpace(GigaSpace indexSpace) {
        this.indexSpace = indexSpace;
    }

    public boolean isRegisterMetrics() {
        return registerMetrics;
    }

    /**
     * Affects only gauges registered after the change; gauges already registered stay in place.
     */
    public void setRegisterMetrics(boolean registerMetrics) {
        this.registerMetrics = registerMetrics;
    }
}
