/*
 * Stand-in for the data grid platform's replication statistics (served by no registry). A primary
 * replicates each write, update, take and change to the backups of its partition in the same JVM,
 * synchronously, so every packet is confirmed at once and the redo log stays empty.
 */
package com.torvelio.core.filters;

import com.torvelio.core.IJSpace;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub every figure is worked out once, at construction, from the space's operation
 * counts. The redo log always reads empty and every packet reads as confirmed. The platform
 * reports live replication state instead; here nothing changes until a new instance is built.
 */
public class ReplicationStatistics {

    private final OutgoingReplication outgoingReplication;

    public ReplicationStatistics(IJSpace space, int partitionId, List<String> targets) {
        long packets = 0;
        for (String operation : new String[]{"write", "update", "take", "change"}) {
            packets += space.getOperationCount(operation, partitionId);
        }
        List<OutgoingChannel> channels = new ArrayList<>();
        for (String target : targets) {
            channels.add(new OutgoingChannel(target, packets, space.getOperationCount("bytes", partitionId)));
        }
        this.outgoingReplication = new OutgoingReplication(packets, channels);
    }

    public OutgoingReplication getOutgoingReplication() {
        return outgoingReplication;
    }

    public static class OutgoingReplication {
        private final long lastKey;
        private final List<OutgoingChannel> channels;

        OutgoingReplication(long lastKey, List<OutgoingChannel> channels) {
            this.lastKey = lastKey;
            this.channels = channels;
        }

        public long getLastKeyInRedoLog() {
            return lastKey;
        }

        public long getFirstKeyInRedoLog() {
            return lastKey;
        }

        public long getLastConfirmedKey() {
            return lastKey;
        }

        public int getRedoLogSize() {
            return 0;
        }

        public int getRedoLogMemoryPacketCount() {
            return 0;
        }

        public int getRedoLogExternalStoragePacketCount() {
            return 0;
        }

        public long getRedoLogExternalStorageSpaceUsed() {
            return 0;
        }

        public List<OutgoingChannel> getChannels() {
            return channels;
        }

        /**
         * The target name is ignored in this stub, and the weight is always the redo log size,
         * zero.
         */
        public ReplicationTargetInfo getReplicationTargetInfo(String targetMemberName) {
            return new ReplicationTargetInfo(getRedoLogSize());
        }
    }

    public static class OutgoingChannel {
        private final String targetMemberName;
        private final long packets;
        private final long bytes;

        OutgoingChannel(String targetMemberName, long packets, long bytes) {
            this.targetMemberName = targetMemberName;
            this.packets = packets;
            this.bytes = bytes;
        }

        public String getTargetMemberName() {
            return targetMemberName;
        }

        public long getLastKeyToReplicate() {
            return packets;
        }

        public long getLastConfirmedKeyFromTarget() {
            return packets;
        }

        public String getChannelState() {
            return "ACTIVE";
        }

        public String getReplicationMode() {
            return "BACKUP_SPACE";
        }

        public String getOperatingMode() {
            return "SYNC";
        }

        public double getSendPacketsPerSecond() {
            return 0;
        }

        public long getNumberOfReplicatedPackets() {
            return packets;
        }

        public String getInconsistencyReason() {
            return "NONE";
        }

        public long getSentBytes() {
            return bytes;
        }

        public long getReceivedBytes() {
            return 0;
        }

        public double getSendBytesPerSecond() {
            return 0;
        }

        public double getReceiveBytesPerSecond() {
            return 0;
        }

        public long getSendBytesPerPacket() {
            return packets == 0 ? 0 : bytes / packets;
        }

        public long getRedologRetainedSize() {
            return 0;
        }
    }

    public static class ReplicationTargetInfo {
        private final long weight;

        ReplicationTargetInfo(long weight) {
            this.weight = weight;
        }

        public long getWeight() {
            return weight;
        }
    }
}
