/*
 * Stand-in for the data grid platform's metric manager of a bean: the metrics a processing-unit
 * bean registers, by full name, until cleared (served by no registry).
 */
package com.mileren.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanMetricManager implements MetricRegistrator {

    private final String prefix;
    private final Map<String, Metric> metrics;

    public BeanMetricManager(String prefix) {
        this(prefix, new ConcurrentHashMap<>());
    }

    private BeanMetricManager(String prefix, Map<String, Metric> metrics) {
        this.prefix = prefix;
        this.metrics = metrics;
    }

    @Override
    public void register(String name, Metric metric) {
        metrics.put(prefix + "_" + name, metric);
    }

    @Override
    public MetricRegistrator extend(String name) {
        return new BeanMetricManager(prefix + "_" + name, metrics);
    }

    /**
     * Every metric registered through this manager or its extensions, by full name.
     */
    public Map<String, Metric> getMetrics() {
        return metrics;
    }

    public void clear() {
        metrics.clear();
    }
}
