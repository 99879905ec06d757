/*
 * Server-side change that drops every time slice at or before a given slice from an index entry's
 * partition map and moves the oldest-slice bound to the earliest slice left; the newest bound is
 * not touched.
 */
package com.mileren.analytics_xtreme.batch_index;

import com.mileren.analytics_xtreme.batch_index.service.BatchPartitionValues;
import com.mileren.client.CustomChangeOperation;
import com.mileren.server.MutableServerEntry;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IndexEvictChangeOperation extends CustomChangeOperation {

    private Instant timeSlice;

    public IndexEvictChangeOperation(Instant timeSlice) {
        this.timeSlice = timeSlice;
    }

    @Override
    public Object change(MutableServerEntry entry) {
        Map<Instant, Set<BatchPartitionValues>> partitionValues = entry.getPropertyValue(IndexEntryDocument.PROPERTY_PARTITION_VALUES);
        // Works on a sorted copy and then replaces the whole map property, so the stored map is
        // not modified in place.
        Map<Instant, Set<BatchPartitionValues>> newCopy = new TreeMap(partitionValues);
        // Keys are collected first and removed afterwards, so the key set is not changed while it
        // is iterated. Example: slices 01:00, 02:00 and 03:00 with timeSlice 02:00 leave only
        // 03:00, which becomes the oldest slice.
        LinkedList<Instant> toEvict = new LinkedList<>();
        newCopy.keySet().forEach(slice -> {
            if (slice.isBefore(timeSlice) || slice.equals(timeSlice)) {
                toEvict.add(slice);
            }
        });
        toEvict.forEach(newCopy::remove);
        if (BatchIndexUtils.logger.isDebugEnabled()) {
            StringBuilder stringBuilder = new StringBuilder("evicted slices [");
            toEvict.forEach(slice -> stringBuilder.append(slice).append(","));
            stringBuilder.append("] from index ").append((Object) entry.getPropertyValue(IndexEntryDocument.PROPERTY_INDEX_VALUE));
            BatchIndexUtils.logger.debug(stringBuilder.toString());
        }
        entry.setPathValue(IndexEntryDocument.PROPERTY_OLDEST_TIME_SLICE, Collections.min(newCopy.keySet()));
        entry.setPathValue(IndexEntryDocument.PROPERTY_PARTITION_VALUES, newCopy);
        return null;
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }
}
