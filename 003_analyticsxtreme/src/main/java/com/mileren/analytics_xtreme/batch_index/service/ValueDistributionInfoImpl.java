package com.mileren.analytics_xtreme.batch_index.service;

import com.mileren.internal.io.IOUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds a slice-start instant mapped to a partition count, and is serialized through IOUtils as a
 * single map object.
 */
public class ValueDistributionInfoImpl implements ValueDistributionInfo, Externalizable {

    private Map<Instant, Integer> partitionsPerSlice = new HashMap<>();

    @Override
    public Map<Instant, Integer> getPartitionsPerSlice() {
        return partitionsPerSlice;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtils.writeObject(out, partitionsPerSlice);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        partitionsPerSlice = IOUtils.readObject(in);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ValueDistributionInfoImpl that = (ValueDistributionInfoImpl) o;
        boolean res = true;
        // Only this map's keys are checked against the other, so an extra key in the other map
        // still compares equal.
        for(Map.Entry<Instant, Integer> entry : partitionsPerSlice.entrySet()) {
            res &= Objects.equals(that.partitionsPerSlice.get(entry.getKey()), entry.getValue());
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Hashes the whole map, so two maps that equal() accepts as equal can still hash
        // differently.
        return Objects.hash(getPartitionsPerSlice());
    }
}
