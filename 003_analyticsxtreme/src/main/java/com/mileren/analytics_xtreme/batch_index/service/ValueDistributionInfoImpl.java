/*
 * Keeps a map from time-slice instants to partition counts and carries it through Java
 * externalization as a single object written and read by IOUtils. readExternal swaps in whatever
 * map was read rather than merging into the current one. Equality compares the two maps entry by
 * entry, and the hash comes from the map itself.
 */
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

public class ValueDistributionInfoImpl implements ValueDistributionInfo, Externalizable {

    /**
     * Starts as an empty HashMap. The getter hands out this live map, so a caller's edits show up
     * in equals, hashCode and the next writeExternal.
     */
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
        // Maps of one size whose entries all match are equal maps, as hashCode assumes.
        boolean res = partitionsPerSlice.size() == that.partitionsPerSlice.size();
        for(Map.Entry<Instant, Integer> entry : partitionsPerSlice.entrySet()) {
            // The &= keeps the loop going after a mismatch, but once any entry differs the result
            // stays false. Objects.equals lets null values compare without throwing.
            res &= Objects.equals(that.partitionsPerSlice.get(entry.getKey()), entry.getValue());
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Objects.hash over one element gives 31 plus the map's hash, so two maps that compare
        // equal give equal hashes.
        return Objects.hash(getPartitionsPerSlice());
    }
}
