/*
 * Stand-in for the data grid platform's statistics of a space instance (served by no registry).
 */
package org.openspaces.admin.space;

import com.torvelio.core.IJSpace;
import com.torvelio.core.filters.ReplicationStatistics;

/**
 * Adds, at construction, a wall-clock admin timestamp and the replication figures the caller
 * passes in.
 */
public class SpaceInstanceStatistics extends SpaceStatistics {

    private final long adminTimestamp = System.currentTimeMillis();
    private final ReplicationStatistics replicationStatistics;

    public SpaceInstanceStatistics(IJSpace space, int partitionId, SpaceStatistics previous, int size,
                                   ReplicationStatistics replicationStatistics) {
        super(space, partitionId, previous, size);
        this.replicationStatistics = replicationStatistics;
    }

    public long getAdminTimestamp() {
        return adminTimestamp;
    }

    public ReplicationStatistics getReplicationStatistics() {
        return replicationStatistics;
    }
}
