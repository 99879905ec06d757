/*
 * Holds the mutable usage counters for one index: how many queries hit it, the running average
 * efficiency and the efficiency of the latest query. UpdateStatsOnQuery changes these after each
 * query. The object is externalized field by field as a long and then two doubles, and
 * readExternal must read them in that same order.
 */
package com.mileren.analytics_xtreme.batch_index.statistics;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IndexStatistics implements Externalizable {

    private long totalHits;
    private double averageEfficiency;
    private double lastQueryEfficiency;

    /**
     * Externalizable needs this public no-argument constructor to rebuild the object before
     * readExternal fills its fields.
     */
    public IndexStatistics() {
    }

    /**
     * Seeds the average with the first efficiency, so new IndexStatistics(1, 80.0) starts with an
     * average of 80 over one hit, ready for later running-average updates.
     */
    public IndexStatistics(long totalHits, double lastQueryEfficiency) {
        this.totalHits = totalHits;
        this.lastQueryEfficiency = lastQueryEfficiency;
        this.averageEfficiency = lastQueryEfficiency;
    }

    public long getTotalHits() {
        return totalHits;
    }

    public void setTotalHits(long totalHits) {
        this.totalHits = totalHits;
    }

    public double getAverageEfficiency() {
        return averageEfficiency;
    }

    public void setAverageEfficiency(double averageEfficiency) {
        this.averageEfficiency = averageEfficiency;
    }

    public double getLastQueryEfficiency() {
        return lastQueryEfficiency;
    }

    public void setLastQueryEfficiency(double lastQueryEfficiency) {
        this.lastQueryEfficiency = lastQueryEfficiency;
    }

    @Override
    public String toString() {
        return "IndexStatistics{" +
                "totalHits=" + totalHits +
                ", averageEfficiency=" + averageEfficiency +
                ", lastQueryEfficiency=" + lastQueryEfficiency +
                '}';
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Changing this order or these types breaks reading of statistics already written, unless
        // readExternal changes with it.
        out.writeLong(totalHits);
        out.writeDouble(averageEfficiency);
        out.writeDouble(lastQueryEfficiency);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        totalHits = in.readLong();
        averageEfficiency = in.readDouble();
        lastQueryEfficiency = in.readDouble();
    }
}
