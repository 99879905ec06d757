/*
 * Stand-in for a space's statistics snapshot, as far as its blob store (served by no registry).
 */
package com.torvelio.core.filters;

import com.mileren.server.blobstore.BlobStoreStatistics;

public class StatisticsHolder {

    private final BlobStoreStatistics blobStoreStatistics;

    public StatisticsHolder(BlobStoreStatistics blobStoreStatistics) {
        this.blobStoreStatistics = blobStoreStatistics;
    }

    public BlobStoreStatistics getBlobStoreStatistics() {
        return blobStoreStatistics;
    }
}
