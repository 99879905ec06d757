/*
 * Records, in call order, a copy of each batch passed to feed so tests can inspect it later; feed
 * and getBatches synchronize on the instance, and close empties the record.
 */
package com.mileren.examples;

import com.mileren.analytics_xtreme.spi.BatchDataTarget;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A batch store that keeps each batch it is fed, in order.
 */
public class RecordingBatchDataTarget extends BatchDataTarget implements Serializable {

    private final List<List<SpaceDocument>> batches = new ArrayList<>();

    @Override
    public synchronized void feed(Collection<SpaceDocument> documents, String table, SpaceTypeDescriptor typeDescriptor) {
        // Copying means later changes to the caller's collection do not alter the recorded batch.
        batches.add(new ArrayList<>(documents));
    }

    public synchronized List<List<SpaceDocument>> getBatches() {
        // Copies only the outer list; the batch lists inside are the recorded ones themselves.
        return new ArrayList<>(batches);
    }

    @Override
    public void close() {
        batches.clear();
    }
}
