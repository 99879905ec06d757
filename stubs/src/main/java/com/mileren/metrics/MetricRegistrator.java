/*
 * Stand-in for the data grid platform's metric registrator: it registers metrics under its prefix
 * (served by no registry).
 */
package com.mileren.metrics;

public interface MetricRegistrator {

    void register(String name, Metric metric);

    /**
     * A registrator whose metrics are named under this one's prefix and the given name.
     */
    MetricRegistrator extend(String name);
}
