/*
 * Stand-in for the data grid platform's partition of a processing unit (served by no registry).
 */
package org.openspaces.admin.pu;

public class ProcessingUnitPartition {

    private final int partitionId;

    public ProcessingUnitPartition(int partitionId) {
        this.partitionId = partitionId;
    }

    public int getPartitionId() {
        return partitionId;
    }
}
