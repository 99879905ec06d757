/*
 * Stand-in for the processing-unit container's context, as the container hands it to its beans: the
 * instance's cluster information and a metric manager per bean (served by no registry).
 */
package org.openspaces.pu.container;

import com.mileren.metrics.BeanMetricManager;
import org.openspaces.core.cluster.ClusterInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessingUnitContainerContext {

    private final ClusterInfo clusterInfo;
    private final Map<String, BeanMetricManager> metricManagers = new ConcurrentHashMap<>();

    public ProcessingUnitContainerContext(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    /**
     * Null when the unit runs outside a cluster.
     */
    public ClusterInfo getClusterInfo() {
        return clusterInfo;
    }

    /**
     * The metric manager of the named bean, whose metrics are named after the bean.
     */
    public BeanMetricManager createBeanMetricManager(String beanName) {
        return metricManagers.computeIfAbsent(beanName, BeanMetricManager::new);
    }
}
