/*
 * Runs as a custom change on one index's statistics entry. It reads the table's
 * IndexTableInfoDocument from indexSpace, works out what percentage of the table's current
 * partitions the query did not have to scan, and folds that into the hit count and running
 * average. The same statistics object it read is updated in place and returned as the change
 * result.
 */
package com.mileren.analytics_xtreme.batch_index.statistics;

import com.mileren.analytics_xtreme.batch_index.service.BatchPartitionValues;
import com.mileren.client.CustomChangeOperation;
import com.mileren.server.MutableServerEntry;

import java.util.Collections;
import java.util.Set;

import org.openspaces.core.GigaSpace;

public class UpdateStatsOnQuery extends CustomChangeOperation {

    /**
     * These three fields are the only inputs besides the entry. The table name selects the info
     * document, and queryNumOfPartitions is the number of partitions the query scanned.
     */
    private GigaSpace indexSpace;
    private String tableName;
    private int queryNumOfPartitions;

    public UpdateStatsOnQuery(String tableName, int queryNumOfPartitions, GigaSpace indexSpace) {
        this.tableName = tableName;
        this.queryNumOfPartitions = queryNumOfPartitions;
        this.indexSpace = indexSpace;
    }

    @Override
    public IndexStatistics change(MutableServerEntry entry) {
        // The entry must already hold an IndexStatistics value, since its getters are called on it
        // without a null check.
        IndexStatistics indexColumnStats = entry.getPropertyValue(IndexColumnStatsDocument.PROPERTY_STATISTICS);
        IndexTableInfoDocument tableStats = indexSpace.readById(IndexTableInfoDocument.getIdQuery(tableName));
        // A table with no info document counts as having no partitions, which then yields 100%
        // efficiency below.
        Set<BatchPartitionValues> currentPartitions = tableStats == null ? Collections.emptySet() : tableStats.getCurrentPartitions();

        // Calculate query efficiency
        double lastQueryEfficiency;
        if(currentPartitions.isEmpty()) {
            lastQueryEfficiency = 100.0;
        }else {
            int unScannedPartitionsCount = currentPartitions.size() - queryNumOfPartitions;
            // 10 partitions with 3 scanned gives 7*100/10 = 70, and 3 with 1 scanned 66.67.
            lastQueryEfficiency = unScannedPartitionsCount * 100.0 / currentPartitions.size();
        }

        // Calculate query statistics
        long oldTotal = indexColumnStats.getTotalHits();
        long newTotal = oldTotal + 1;
        double averageEfficiency = indexColumnStats.getAverageEfficiency();
        // Running mean: an average of 70 over 2 hits plus a new 100 gives (70*2 + 100) / 3 = 80.
        double newAverageEfficiency = (averageEfficiency * oldTotal + lastQueryEfficiency) / newTotal;

        // Update statistics
        indexColumnStats.setTotalHits(newTotal);
        indexColumnStats.setLastQueryEfficiency(lastQueryEfficiency);
        indexColumnStats.setAverageEfficiency(newAverageEfficiency);
        // Returns the same instance it read from the entry, with all three fields now set.
        return indexColumnStats;
    }

    public String getName() {
        // The operation's name is the fully qualified class name.
        return UpdateStatsOnQuery.class.getName();
    }
}
