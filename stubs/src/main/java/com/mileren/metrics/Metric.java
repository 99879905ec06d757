/*
 * Stand-in for the data grid platform's metric, the kind a metric manager holds (served by no
 * registry).
 */
package com.mileren.metrics;

public interface Metric {
}
