/*
 * Container-managed bean that creates the AnalyticsXtremeManager once properties are set and
 * switches it on or off as the space's status changes. The container context supplies cluster info
 * and a metric manager. Cluster info decides whether state goes to a ZooKeeper-backed attribute
 * store for this processing-unit partition or to a transient one. Status events activate the
 * manager only for a primary, unsuspended space, and the configured cold-start flag reaches only
 * the first event. Statistics are reported as a one-entry map keyed by this instance's partition
 * id.
 */
package com.mileren.analytics_xtreme.server;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.analytics_xtreme.AnalyticsXtremeService;
import com.mileren.analytics_xtreme.AnalyticsXtremeStatistics;
import com.mileren.attribute_store.AttributeStore;
import com.mileren.attribute_store.TransientAttributeStore;
import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.metrics.BeanMetricManager;
import com.mileren.server.space.suspend.SuspendType;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.cluster.ClusterInfo;
import org.openspaces.core.space.status.SpaceStatusChanged;
import org.openspaces.core.space.status.SpaceStatusChangedEvent;
import org.openspaces.pu.container.ProcessingUnitContainerContext;
import org.openspaces.pu.container.ProcessingUnitContainerContextAware;
import org.openspaces.zookeeper.ZNodePathFactory;
import org.openspaces.zookeeper.attribute_store.ZooKeeperAttributeStore;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class AnalyticsXtremeManagerFactory implements Closeable, InitializingBean, ProcessingUnitContainerContextAware, AnalyticsXtremeService {
    /**
     * Defaults to 20000 + 81 * 1000 = 101000 ms, about 101 seconds, unless the system property
     * overrides it.
     */
    private static long ZOOKEEPER_CONNECT_TIMEOUT = Long.getLong("com.gs.analytics_xtreme.zookeeper-connect-timeout", 20000 + 81 * 1000);
    @Autowired
    GigaSpace gigaSpace;
    private AnalyticsXtremeConfiguration config;
    private boolean coldStart;
    private AnalyticsXtremeManager manager;
    private ClusterInfo clusterInfo;
    private int partitionId;
    private BeanMetricManager beanMetricManager;
    /**
     * Guards creation of manager and the read-then-clear of coldStart.
     */
    private final Object lock = new Object();

    public void setConfig(AnalyticsXtremeConfiguration config) {
        this.config = config;
        // Kept apart from config because onSpaceStatusChange clears it after first use.
        this.coldStart = config.isColdStart();
    }

    public AnalyticsXtremeManager getManager() {
        return manager;
    }

    @Override
    public void setProcessingUnitContainerContext(ProcessingUnitContainerContext processingUnitContainerContext) {
        clusterInfo = processingUnitContainerContext.getClusterInfo();
        beanMetricManager = processingUnitContainerContext.createBeanMetricManager("analytics-xtreme");
        // Falls back to 0 when there is no cluster info or no instance id.
        partitionId = clusterInfo != null && clusterInfo.getInstanceId() != null ? clusterInfo.getInstanceId() : 0;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        synchronized (lock) {
            // Created at most once, even if afterPropertiesSet runs again.
            if (manager == null) {
                manager = new AnalyticsXtremeManager(config, gigaSpace, initAttributeStore(clusterInfo));
                if (beanMetricManager != null) {
                    manager.registerMetrics(beanMetricManager);
                }
            }
        }
    }

    private static AttributeStore initAttributeStore(ClusterInfo clusterInfo) throws IOException, InterruptedException {
        // Without cluster info there is no ZooKeeper path to build, so state lives only in memory.
        if (clusterInfo == null) {
            return new TransientAttributeStore();
        }
        String puName = clusterInfo.getName();
        int partitionId = clusterInfo.getInstanceId() != null ? clusterInfo.getInstanceId() : 0;
        String path = ZNodePathFactory.processingUnit(puName, "analytics-xtreme", partitionId);
        // Retries every 100 ms. The first IOException thrown after the deadline is rethrown, and
        // an interrupt during sleep propagates as InterruptedException.
        long deadline = System.currentTimeMillis() + ZOOKEEPER_CONNECT_TIMEOUT;
        // Retry until the ZooKeeper connection succeeds or the deadline passes
        while (true) {
            try {
                return new ZooKeeperAttributeStore(path);
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                } else {
                    Thread.sleep(100);
                }
            }
        }
    }

    @SpaceStatusChanged
    public void onSpaceStatusChange(SpaceStatusChangedEvent event) {
        // Backup mode or any suspend type other than NONE makes the manager inactive.
        boolean active = event.getSpaceMode().equals(SpaceMode.PRIMARY) && event.getSuspendType().equals(SuspendType.NONE);
        synchronized (lock) {
            manager.setActive(active, coldStart);
            // Cleared after the first event whether or not that event activated the manager, so a
            // later promotion to primary always passes false.
            coldStart = false;
        }
    }

    @Override
    public void close() throws IOException {
        if (beanMetricManager != null) {
            beanMetricManager.clear();
        }
        if (manager != null) {
            manager.close();
        }
    }

    @Override
    public AnalyticsXtremeConfiguration getConfiguration() {
        return config;
    }

    @Override
    public Map<Integer, AnalyticsXtremeStatistics> getStatistics() {
        AnalyticsXtremeStatistics statistics = manager != null ? manager.getStatistics() : null;
        // The value is null if the manager has not been created yet.
        return Collections.singletonMap(partitionId, statistics);
    }
}
