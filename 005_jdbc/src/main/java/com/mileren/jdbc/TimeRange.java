/*
 * Holds a pair of instants as a time range that can be written to and read back from an object
 * stream through Externalizable, and can be mapped onto index time slices of a given granularity.
 */
package com.mileren.jdbc;

import com.mileren.analytics_xtreme.batch_index.BatchIndexUtils;
import com.mileren.internal.io.IOUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Duration;
import java.time.Instant;

public class TimeRange implements Externalizable {

    Instant lowerBound;
    Instant upperBound;

    /**
     * Externalizable needs this public no-argument constructor to create the instance before
     * readExternal fills it.
     */
    public TimeRange () {}

    public TimeRange(Instant lowerBound, Instant upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public Instant getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(Instant lowerBound) {
        this.lowerBound = lowerBound;
    }

    public Instant getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(Instant upperBound) {
        this.upperBound = upperBound;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order here must match readExternal: lower bound first, then upper bound.
        IOUtils.writeObject(out, lowerBound);
        IOUtils.writeObject(out, upperBound);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        lowerBound = IOUtils.readObject(in);
        upperBound = IOUtils.readObject(in);
    }

    /**
     * Returns a new range and leaves this one unchanged; each bound is mapped separately by
     * calculateTimeSlice with the same granularity.
     */
    public TimeRange getTimeSlicesRange(Duration indexGranularity) {
        return new TimeRange(
                BatchIndexUtils.calculateTimeSlice(indexGranularity, this.lowerBound),
                BatchIndexUtils.calculateTimeSlice(indexGranularity, this.upperBound)
        );
    }
}
