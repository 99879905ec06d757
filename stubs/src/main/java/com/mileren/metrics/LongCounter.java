/*
 * Stand-in for the data grid platform's counter metric (served by no registry).
 */
package com.mileren.metrics;

import java.util.concurrent.atomic.AtomicLong;

public class LongCounter implements Metric {

    private final AtomicLong count = new AtomicLong();

    public void inc(long delta) {
        count.addAndGet(delta);
    }

    public long getCount() {
        return count.get();
    }
}
