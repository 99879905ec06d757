/*
 * Server-side change that records one partition value under a time slice of an index entry,
 * widening the oldest and newest slice bounds when the slice falls outside them.
 */
package com.mileren.analytics_xtreme.batch_index;

import com.mileren.analytics_xtreme.batch_index.service.BatchPartitionValues;
import com.mileren.client.CustomChangeOperation;
import com.mileren.server.MutableServerEntry;

import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IndexInsertChangeOperation extends CustomChangeOperation {

    private BatchPartitionValues partitionValue;
    private Instant timeSlice;

    public IndexInsertChangeOperation(Instant timeSlice, BatchPartitionValues partitionValue) {
        this.partitionValue = partitionValue;
        this.timeSlice = timeSlice;
    }

    @Override
    public Object change(MutableServerEntry entry) {
        Map<Instant, Set<BatchPartitionValues>> partitionValues = entry.getPropertyValue(IndexEntryDocument.PROPERTY_PARTITION_VALUES);
        Map<Instant, Set<BatchPartitionValues>> newCopy = new TreeMap<>(partitionValues);
        Instant newestTimeSlice = entry.getPropertyValue(IndexEntryDocument.PROPERTY_NEWEST_TIME_SLICE);
        Instant oldestTimeSlice = entry.getPropertyValue(IndexEntryDocument.PROPERTY_OLDEST_TIME_SLICE);
        // Both bounds must already be set on the entry, since isBefore and isAfter are called on
        // them. Example: bounds 02:00 and 04:00 with slice 05:00 move only the newest bound, to
        // 05:00.
        if(timeSlice.isBefore(oldestTimeSlice)){
            entry.setPathValue(IndexEntryDocument.PROPERTY_OLDEST_TIME_SLICE,timeSlice);
        }
        if(timeSlice.isAfter(newestTimeSlice)){
            entry.setPathValue(IndexEntryDocument.PROPERTY_NEWEST_TIME_SLICE,timeSlice);
        }
        Set<BatchPartitionValues> set;
        if(newCopy.containsKey(timeSlice)){
            // The existing set is copied rather than added to, so the stored set is replaced
            // through setPathValue instead of changed in place; adding a value already present
            // leaves the set as it was.
            set = new HashSet<BatchPartitionValues>(newCopy.get(timeSlice));
            set.add(partitionValue);
        } else {
            set = new HashSet<>(1);
            set.add(partitionValue);
        }
        newCopy.put(timeSlice, set);
        entry.setPathValue(IndexEntryDocument.PROPERTY_PARTITION_VALUES, newCopy);

        return null;
    }

    @Override
    public String getName() {
        return "IndexInsertChangeOperation";
    }
}
