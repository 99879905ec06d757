/*
 * Evicts one index time slice per run and then moves on to the next one. The slice to evict is
 * held in a field and advanced by a fixed duration at the end of each run, so repeated runs of one
 * instance walk forward through consecutive slices.
 */
package com.mileren.analytics_xtreme.batch_index.pu;

import com.mileren.analytics_xtreme.batch_index.BatchIndexUtils;
import com.mileren.analytics_xtreme.server.AnalyticsXtremeIndexException;

import java.time.Duration;
import java.time.Instant;

public class EvictionRunnable implements Runnable {
    private Instant sliceToEvictNext;
    private Duration sliceDuration;
    private String tableName;
    private String indexName;
    private BatchIndexPuHandler puHandler;

    /**
     * The first run evicts sliceToEvictNext as given here. Each later run evicts the slice one
     * sliceDuration after the previous one.
     */
    public EvictionRunnable(String tableName, String indexName, Instant sliceToEvictNext, Duration sliceDuration, BatchIndexPuHandler puHandler) {
        this.sliceToEvictNext = sliceToEvictNext;
        this.sliceDuration = sliceDuration;
        this.tableName = tableName;
        this.indexName = indexName;
        this.puHandler = puHandler;
    }

    @Override
    public void run() {
        try {
            puHandler.evictTimeSlice(tableName, indexName, sliceToEvictNext);
            BatchIndexUtils.logger.info("evicted slice " + sliceToEvictNext + " from index");
        } catch (AnalyticsXtremeIndexException e) {
            BatchIndexUtils.logger.warn("failed to evict " + sliceToEvictNext);
        }
        // The slice advances even when eviction failed, so a failed slice is not retried. An
        // exception other than AnalyticsXtremeIndexException leaves this step undone and the same
        // slice comes up again.
        sliceToEvictNext = sliceToEvictNext.plus(sliceDuration);
    }
}
