/*
 * Stand-in for an instance of a deployed space (served by no registry): the primary or a backup of
 * one partition. Its figures and entries are those of its partition, or of the whole space when it
 * is not partitioned.
 */
package org.openspaces.admin.space;

import com.mileren.admin.demote.DemoteFailedException;
import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.security.directory.CredentialsProvider;
import com.mileren.server.space.suspend.SuspendInfo;
import com.mileren.server.space.suspend.SuspendType;
import com.torvelio.core.filters.ReplicationStatistics;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.pu.ProcessingUnitInstance;
import org.openspaces.admin.pu.ProcessingUnitPartition;
import org.openspaces.admin.vm.VirtualMachine;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.cluster.ClusterInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpaceInstance {

    private final Space space;
    private final ProcessingUnitInstance instance;
    private SpaceMode mode;
    private SuspendType suspendType = SuspendType.NONE;
    private SpaceInstanceStatistics lastStatistics;

    public SpaceInstance(Space space, ProcessingUnitInstance instance) {
        this.space = space;
        this.instance = instance;
        this.mode = partitionMembers().stream().anyMatch(i -> i.mode == SpaceMode.PRIMARY) ? SpaceMode.BACKUP : SpaceMode.PRIMARY;
    }

    private List<SpaceInstance> partitionMembers() {
        List<SpaceInstance> members = new ArrayList<>(Arrays.asList(space.getInstances()));
        members.removeIf(i -> i == this || i.instance.getInstanceId() != instance.getInstanceId());
        return members;
    }

    public String getId() {
        return space.getName() + instance.getId().substring(instance.getId().indexOf('~'));
    }

    public SpaceMode getMode() {
        return mode;
    }

    public ProcessingUnitPartition getPartition() {
        return instance.getPartition();
    }

    public int getBackupId() {
        return instance.getBackupId();
    }

    public Machine getMachine() {
        return instance.getMachine();
    }

    public VirtualMachine getVirtualMachine() {
        return instance.getVirtualMachine();
    }

    public SuspendInfo getSuspendInfo() {
        return new SuspendInfo(suspendType);
    }

    void setSuspendType(SuspendType suspendType) {
        this.suspendType = suspendType;
    }

    public ClusterInfo getClusterInfo() {
        return new ClusterInfo(space.getProcessingUnit().isPartitioned() ? "partitioned" : null, space.getName(),
                instance.getInstanceId(), instance.getBackupId());
    }

    /**
     * The partition's operation counts, with rates since this instance was last asked, and the
     * replication from a primary to the backups of its partition.
     */
    public synchronized SpaceInstanceStatistics getStatistics() {
        List<String> targets = new ArrayList<>();
        if (mode == SpaceMode.PRIMARY) {
            partitionMembers().forEach(backup -> targets.add(backup.getId()));
        }
        lastStatistics = new SpaceInstanceStatistics(space.getSpace(), partitionId(), lastStatistics, getEntryCount(),
                new ReplicationStatistics(space.getSpace(), partitionId(), targets));
        return lastStatistics;
    }

    /**
     * The partition whose entries and figures the instance holds; an instance of a replicated
     * space holds all of them (-1).
     */
    private int partitionId() {
        return space.getProcessingUnit().isPartitioned() ? getPartition().getPartitionId() : -1;
    }

    private int getEntryCount() {
        return space.getSpace().getEntryCount(partitionId());
    }

    public SpaceInstanceRuntimeDetails getRuntimeDetails() {
        return new SpaceInstanceRuntimeDetails(space.getSpace().getEntryCounts(partitionId()));
    }

    public GigaSpace getGigaSpace() {
        return new GigaSpace(space.getSpace(), partitionId());
    }

    /**
     * Hands the primary role to a backup of the partition and becomes its backup. The roles change
     * at once, well within any suspend time.
     */
    public void demote(long maxSuspendTimeMillis, CredentialsProvider credentials) throws DemoteFailedException {
        synchronized (space.getProcessingUnit().getAdmin()) {
            if (mode != SpaceMode.PRIMARY) {
                throw new DemoteFailedException("Space instance " + getId() + " is not a primary");
            }
            SpaceInstance backup = partitionMembers().stream().filter(i -> i.mode == SpaceMode.BACKUP).findFirst()
                    .orElseThrow(() -> new DemoteFailedException("Space instance " + getId() + " has no backup to take over"));
            mode = SpaceMode.BACKUP;
            backup.mode = SpaceMode.PRIMARY;
        }
    }

    /**
     * When a primary stops, a backup of its partition takes over.
     */
    public void stopped() {
        if (mode == SpaceMode.PRIMARY) {
            partitionMembers().stream().findFirst().ifPresent(backup -> backup.mode = SpaceMode.PRIMARY);
        }
        mode = SpaceMode.NONE;
    }
}
