/*
 * Feeds rows from an iterator into the batch index, one index entry per row. Each accept call
 * builds its own space proxy and index service from the stored space name, then converts every
 * row: element 0 is the index value, the next elements are partition values in partitionColumns
 * order, and the last element is a time value. That time value is mapped to a time slice of
 * indexGranularity. Only plain configuration is kept in fields, so the serialized form carries no
 * live proxy.
 */
package com.mileren.analytics_xtreme.batch_index.pu;

import com.mileren.analytics_xtreme.batch_index.BatchIndexUtils;
import com.mileren.analytics_xtreme.batch_index.service.BatchIndexService;
import com.mileren.analytics_xtreme.batch_index.service.BatchPartitionValues;
import com.mileren.analytics_xtreme.internal.TimeAdapter;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.SpaceProxyConfigurer;

public class ForEach implements Consumer<Iterator<Object[]>>, Serializable {
    private Class<?> timeClass;
    private String indexSpaceName;
    private String tableName;
    private String indexName;
    private Duration indexGranularity;
    private List<String> partitionColumns;

    public ForEach(Class<?> timeClass, String indexSpaceName, String tableName, String indexName,
                   Duration indexGranularity, List<String> partitionColumns) {
        this.timeClass = timeClass;
        this.indexSpaceName = indexSpaceName;
        this.tableName = tableName;
        this.indexName = indexName;
        this.indexGranularity = indexGranularity;
        this.partitionColumns = partitionColumns;
    }

    @Override
    public void accept(Iterator<Object[]> iterator) {
        // Converts the row's last column, whose type is timeClass, into an Instant for slicing.
        TimeAdapter timeAdapter = TimeAdapter.of(timeClass);
        // A fresh proxy is built on every accept call from indexSpaceName, where the consumer
        // actually runs, rather than being stored with the object.
        GigaSpace indexSpace = new GigaSpaceConfigurer(new SpaceProxyConfigurer(indexSpaceName)).create();
        BatchIndexService indexService = BatchIndexService.proxy(indexSpace);
        iterator.forEachRemaining(row -> {
            Instant original = timeAdapter.toInstant((Comparable) row[row.length - 1]);
            Object indexValue = row[0];
            // Expected row layout is [indexValue, partition values..., time]. For example, with
            // partitionColumns [region, day], the row [42, "eu", 3, t] indexes 42 under partition
            // {region=eu, day=3} in the slice containing t.
            BatchPartitionValues partition = new BatchPartitionValues(partitionColumns);
            // partition values start at position 1
            int i = 1;
            for (String column : partitionColumns) {
                partition.addValue(column, row[i++]);
            }
            indexService.addToIndex(tableName, indexName, indexValue, partition,
                    BatchIndexUtils.calculateTimeSlice(indexGranularity, original));
        });
    }
}
