/*
 * Stand-in for the data grid platform's gauge metric: a value read when the metric is sampled
 * (served by no registry).
 */
package com.mileren.metrics;

public abstract class Gauge<T> implements Metric {

    public abstract T getValue() throws Exception;
}
