/*
 * Stand-in for an instance of a processing unit (served by no registry): one slot of the unit's
 * topology, running on a container, with its space instance when the unit is stateful.
 */
package org.openspaces.admin.pu;

import org.openspaces.admin.gsc.GridServiceContainer;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.space.SpaceInstance;
import org.openspaces.admin.vm.VirtualMachine;

import java.util.Arrays;

/**
 * One placed slot of a unit. start, stop and relocate move it between containers at once, through
 * each container's run inside this JVM, where the real grid would restart it in another container
 * process. relocate with a null target takes the first other container that canPlace accepts.
 */
public class ProcessingUnitInstance {

    private final ProcessingUnit unit;
    private final int instanceId;
    private final int backupId;
    private GridServiceContainer container;
    private SpaceInstance spaceInstance;

    ProcessingUnitInstance(ProcessingUnit unit, int instanceId, int backupId, GridServiceContainer container) {
        this.unit = unit;
        this.instanceId = instanceId;
        this.backupId = backupId;
        this.container = container;
    }

    public String getId() {
        return unit.getName() + "~" + instanceId + (unit.isPartitioned() ? "_" + (backupId + 1) : "");
    }

    public String getName() {
        return unit.getName();
    }

    public ProcessingUnit getProcessingUnit() {
        return unit;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getBackupId() {
        return backupId;
    }

    public ProcessingUnitPartition getPartition() {
        return new ProcessingUnitPartition(instanceId - 1);
    }

    public GridServiceContainer getGridServiceContainer() {
        return container;
    }

    public Machine getMachine() {
        return container.getMachine();
    }

    public VirtualMachine getVirtualMachine() {
        return container.getVirtualMachine();
    }

    public SpaceInstance getSpaceInstance() {
        return spaceInstance;
    }

    void start() {
        if (unit.getSpace() != null) {
            spaceInstance = new SpaceInstance(unit.getSpace(), this);
        }
        container.run(() -> container.add(this));
        unit.added(this);
    }

    public void stop() {
        container.run(() -> container.remove(this));
        unit.removed(this);
        if (spaceInstance != null) {
            spaceInstance.stopped();
        }
    }

    /**
     * Moves the instance to the given container, or to any other that may take it.
     */
    public void relocate(GridServiceContainer target) {
        synchronized (unit.getAdmin()) {
            GridServiceContainer to = target != null ? target : Arrays.stream(unit.getAdmin().getGridServiceContainers().getContainers())
                    .filter(c -> c != container && unit.canPlace(c, instanceId, this)).findFirst().orElse(null);
            if (to == null || to == container || !unit.canPlace(to, instanceId, this)) {
                throw new IllegalStateException("No container can take processing unit instance " + getId());
            }
            container.run(() -> container.remove(this));
            container = to;
            container.run(() -> container.add(this));
        }
    }

    public void decrement() {
        unit.decrementInstance(this);
    }
}
