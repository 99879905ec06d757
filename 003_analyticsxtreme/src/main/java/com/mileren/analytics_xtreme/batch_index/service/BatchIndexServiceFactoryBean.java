/*
 * Spring bean that exposes the batch index service inside a processing unit by forwarding every
 * service call to a BatchIndexServiceImpl. The space is injected, the container-context callback
 * creates the metric manager and may register a storage-size gauge, and afterPropertiesSet then
 * builds the implementation from the space, the registerMetrics flag and the metric manager. The
 * implementation receives whatever metricsManager holds at that moment, so the context callback
 * must come first for per-index metrics to work. Service calls made before afterPropertiesSet find
 * indexService still null.
 */
package com.mileren.analytics_xtreme.batch_index.service;

import com.mileren.metrics.BeanMetricManager;
import com.mileren.metrics.Gauge;
import com.mileren.start.SystemLocations;

import java.io.File;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.openspaces.core.GigaSpace;
import org.openspaces.pu.container.ProcessingUnitContainerContext;
import org.openspaces.pu.container.ProcessingUnitContainerContextAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates an implementation of {@link BatchIndexService} once its properties are set and delegates all calls to it.
 */
public class BatchIndexServiceFactoryBean implements InitializingBean,
        BatchIndexService, ProcessingUnitContainerContextAware {
    @Autowired
    GigaSpace indexSpace;
    /**
     * Defaults to true. It is read both when the context callback decides on the storage gauge and
     * when afterPropertiesSet passes it to the implementation, so it must be set before both to
     * take full effect.
     */
    boolean registerMetrics = true;
    private BatchIndexService indexService;
    private BeanMetricManager metricsManager;

    @Override
    public void afterPropertiesSet() throws Exception {
        // The implementation is created once here. Every delegating method below assumes this has
        // already run.
        indexService = new BatchIndexServiceImpl(indexSpace, registerMetrics, metricsManager);
    }

    @Override
    public void addToIndex(String tableName, String indexName, Object indexValue,
                           BatchPartitionValues partition, Instant timeSlice) {
        indexService.addToIndex(tableName, indexName, indexValue, partition, timeSlice);
    }

    @Override
    public Set<BatchPartitionValues> queryIndex(String tableName, String indexName, Object indexValue,
                                                QueryOperator queryOperator, Instant lowerBound, Instant upperBound) {
        return indexService.queryIndex(tableName, indexName, indexValue, queryOperator, lowerBound, upperBound);
    }

    @Override
    public Map<Object, ValueDistributionInfo> getIndexValuesDistribution(String tableName, String indexName) {
        return indexService.getIndexValuesDistribution(tableName, indexName);
    }

    @Override
    public int getCurrentPartitionsCount(String tableName) {
        return indexService.getCurrentPartitionsCount(tableName);
    }

    @Override
    public boolean isValid(String tableName, String indexName) {
        return indexService.isValid(tableName, indexName);
    }

    /**
     * determines whether metrics will be registered by the {@link BatchIndexService}. Will register the following
     * metrics:
     * <ul>
     * <li>index size on disk</li>
     * <li>for each managed index: query efficiency, last query efficiency, total hits</li>
     * </ul>
     */
    public boolean isRegisterMetrics() {
        return registerMetrics;
    }

    /**
     * Changing the flag after the container callback or after afterPropertiesSet does not undo
     * gauges already registered or the value already given to the implementation.
     */
    public void setRegisterMetrics(boolean registerMetrics) {
        this.registerMetrics = registerMetrics;
    }

    @Override
    public void setProcessingUnitContainerContext(ProcessingUnitContainerContext processingUnitContainerContext) {
        // The manager is created whether or not metrics are enabled, because the implementation
        // later uses it to register per-index gauges.
        metricsManager = processingUnitContainerContext.createBeanMetricManager("analytics_xtreme_batch_index");
        if (registerMetrics) {
            metricsManager.register("storage_size", new Gauge<Long>() {
                // Resolved lazily on the first gauge read and then cached for every later read.
                private File indexStorage;

                @Override
                public Long getValue() throws Exception {
                    if (indexStorage == null) {
                        // Looks up the storage directory in the embedded space's custom
                        // properties. When "index.storage.path" is absent, it falls back to a
                        // "gs-rocksdb" directory under the system home location.
                        String indexStoragePath = indexSpace.getSpace().getDirectProxy
                                ().getSpaceImplIfEmbedded().getCustomProperties().getProperty
                                ("index.storage.path", SystemLocations.singleton().home("gs-rocksdb")
                                        .toString());
                        indexStorage = new File(indexStoragePath);
                    }
                    // Walks the whole directory tree on each read, so the reported size is current
                    // but costs a full scan.
                    return FileUtils.sizeOfDirectory(indexStorage);
                }
            });
        }
    }
}
