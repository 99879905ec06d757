/*
 * Stand-in for the data grid platform's space statistics (served by no registry): the counts of the
 * operations the in-memory space, or one of its partitions, served, and their rates since the
 * previous sample. The space has no notifications and no transactions, so those counts are zero.
 */
package org.openspaces.admin.space;

import com.torvelio.core.IJSpace;

/**
 * Samples every operation count once, when built, and derives per-second rates from the counts and
 * timestamp of the previous sample.
 */
public class SpaceStatistics {

    private static final String[] OPERATIONS = {"write", "read", "take", "update", "change", "execute"};

    private final long timestamp = System.currentTimeMillis();
    private final int size;
    private final long[] counts = new long[OPERATIONS.length];
    private final double[] rates = new double[OPERATIONS.length];
    private final long connections;

    public SpaceStatistics(IJSpace space, int partitionId, SpaceStatistics previous, int size) {
        this.size = size;
        for (int i = 0; i < OPERATIONS.length; i++) {
            counts[i] = space.getOperationCount(OPERATIONS[i], partitionId);
            if (previous != null && timestamp > previous.timestamp) {
                rates[i] = (counts[i] - previous.counts[i]) * 1000.0 / (timestamp - previous.timestamp);
            }
        }
        // Taken from the operation count named connection, like the other counts, not from a tally
        // of connections open now.
        this.connections = space.getOperationCount("connection", partitionId);
    }

    public int getSize() {
        return size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getWriteCount() {
        return counts[0];
    }

    public double getWritePerSecond() {
        return rates[0];
    }

    public long getReadCount() {
        return counts[1];
    }

    public double getReadPerSecond() {
        return rates[1];
    }

    public long getTakeCount() {
        return counts[2];
    }

    public double getTakePerSecond() {
        return rates[2];
    }

    public long getUpdateCount() {
        return counts[3];
    }

    public double getUpdatePerSecond() {
        return rates[3];
    }

    public long getChangeCount() {
        return counts[4];
    }

    public double getChangePerSecond() {
        return rates[4];
    }

    public long getExecuteCount() {
        return counts[5];
    }

    public double getExecutePerSecond() {
        return rates[5];
    }

    public long getNotifyRegistrationCount() {
        return 0;
    }

    public double getNotifyRegistrationPerSecond() {
        return 0;
    }

    public long getNotifyTriggerCount() {
        return 0;
    }

    public double getNotifyTriggerPerSecond() {
        return 0;
    }

    public long getNotifyAckCount() {
        return 0;
    }

    public double getNotifyAckPerSecond() {
        return 0;
    }

    public long getObjectCount() {
        return size;
    }

    public long getNotifyTemplateCount() {
        return 0;
    }

    public long getActiveConnectionCount() {
        return connections;
    }

    public long getActiveTransactionCount() {
        return 0;
    }
}
