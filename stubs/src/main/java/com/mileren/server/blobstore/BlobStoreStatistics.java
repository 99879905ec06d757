/*
 * Stand-in for a blob store's cache statistics. The blob store is a device this machine lacks:
 * whoever drives the stand-in space sets these figures (served by no registry).
 */
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreStatistics implements Serializable {

    private final long cacheSize;
    private final long cacheHitCount;
    private final long cacheMissCount;
    private final long hotDataCacheMissCount;
    private final long offHeapCacheUsedBytes;

    public BlobStoreStatistics(long cacheSize, long cacheHitCount, long cacheMissCount, long hotDataCacheMissCount,
                               long offHeapCacheUsedBytes) {
        this.cacheSize = cacheSize;
        this.cacheHitCount = cacheHitCount;
        this.cacheMissCount = cacheMissCount;
        this.hotDataCacheMissCount = hotDataCacheMissCount;
        this.offHeapCacheUsedBytes = offHeapCacheUsedBytes;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public long getCacheHitCount() {
        return cacheHitCount;
    }

    public long getCacheMissCount() {
        return cacheMissCount;
    }

    public long getHotDataCacheMissCount() {
        return hotDataCacheMissCount;
    }

    public long getOffHeapCacheUsedBytes() {
        return offHeapCacheUsedBytes;
    }
}
