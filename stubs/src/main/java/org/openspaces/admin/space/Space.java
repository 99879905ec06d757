/*
 * Stand-in for a deployed space of the data grid (served by no registry): the in-memory space of
 * com.torvelio.core.IJSpace that its processing unit holds, and the instances placed for it.
 */
package org.openspaces.admin.space;

import com.torvelio.core.IJSpace;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.ProcessingUnitInstance;
import org.openspaces.core.GigaSpace;

import java.util.Arrays;
import java.util.Objects;

public class Space {

    private final ProcessingUnit unit;
    private final String name;
    private final IJSpace space;
    private SpaceStatistics lastStatistics;

    public Space(ProcessingUnit unit, String name) {
        this.unit = unit;
        this.name = name;
        this.space = IJSpace.find(name, true);
        space.setPartitions(getNumberOfPartitions());
    }

    public String getName() {
        return name;
    }

    public IJSpace getSpace() {
        return space;
    }

    public ProcessingUnit getProcessingUnit() {
        return unit;
    }

    public SpaceInstance[] getInstances() {
        return Arrays.stream(unit.getInstances()).map(ProcessingUnitInstance::getSpaceInstance)
                .filter(Objects::nonNull).toArray(SpaceInstance[]::new);
    }

    /**
     * The number of partitions of a partitioned space, else the number of instances.
     */
    public int getNumberOfInstances() {
        return unit.isPartitioned() ? unit.getRequiredContainerZones().getPartitions() : getInstances().length;
    }

    public int getNumberOfBackups() {
        return unit.getRequiredContainerZones().getBackups();
    }

    public int getTotalNumberOfInstances() {
        return getInstances().length;
    }

    public int getNumberOfPartitions() {
        return unit.isPartitioned() ? unit.getRequiredContainerZones().getPartitions() : 1;
    }

    /**
     * The space's operation counts, with rates since the last time they were asked for.
     */
    public synchronized SpaceStatistics getPrimariesStatistics() {
        lastStatistics = new SpaceStatistics(space, -1, lastStatistics, space.getEntryCount(-1));
        return lastStatistics;
    }

    public SpaceRuntimeDetails getRuntimeDetails() {
        return new SpaceRuntimeDetails(space.getEntryCounts(-1));
    }

    public GigaSpace getGigaSpace() {
        return new GigaSpace(space);
    }

    public void setQuiesced(boolean quiesced) {
        space.setQuiesced(quiesced);
        for (SpaceInstance instance : getInstances()) {
            instance.setSuspendType(quiesced ? com.mileren.server.space.suspend.SuspendType.QUIESCED
                    : com.mileren.server.space.suspend.SuspendType.NONE);
        }
    }

    public void destroy() {
        IJSpace.destroy(name);
    }
}
