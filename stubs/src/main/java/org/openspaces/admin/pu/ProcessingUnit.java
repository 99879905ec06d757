/*
 * Stand-in for a processing unit of the data grid (served by no registry): its planned instances,
 * placed on the grid's containers as its SLA allows, and the space it holds when it is stateful.
 */
package org.openspaces.admin.pu;

import com.mileren.admin.quiesce.QuiesceState;
import org.openspaces.admin.gsc.GridServiceContainer;
import org.openspaces.admin.internal.admin.DefaultAdmin;
import org.openspaces.admin.pu.config.ProcessingUnitConfig;
import org.openspaces.admin.quiesce.QuiesceDetails;
import org.openspaces.admin.space.Space;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Models a deployed unit whose placement is done here, synchronously, under the DefaultAdmin lock,
 * rather than by a separate manager process as on the real grid. DefaultAdmin.provision calls
 * provision with the running containers, place picks the least loaded container that canPlace
 * accepts, and ProcessingUnitInstance.start reports back through added. A partitioned unit plans
 * partitions × (backups + 1) slots, so 2 partitions with 1 backup gives 4. Other units plan
 * plannedInstances, which incrementInstance and decrementInstance change.
 */
public class ProcessingUnit {

    protected final DefaultAdmin admin;
    protected final ProcessingUnitConfig config;
    private final List<ProcessingUnitInstance> instances = new ArrayList<>();
    private final Space space;
    private int plannedInstances;
    private boolean undeployed;
    private QuiesceDetails quiesceDetails = new QuiesceDetails(QuiesceState.UNQUIESCED, null);

    protected ProcessingUnit(DefaultAdmin admin, ProcessingUnitConfig config) {
        this.admin = admin;
        this.config = config;
        this.plannedInstances = config.getInstances();
        this.space = config.getSpaceName() == null ? null : new Space(this, config.getSpaceName());
    }

    public DefaultAdmin getAdmin() {
        return admin;
    }

    public String getName() {
        return config.getName();
    }

    public ProcessingUnitType getType() {
        return space == null ? ProcessingUnitType.STATELESS : ProcessingUnitType.STATEFUL;
    }

    public String getArchiveName() {
        return config.getArchive() == null ? null : config.getArchive().getName();
    }

    public boolean isPartitioned() {
        return "partitioned".equals(config.getClusterSchema());
    }

    public boolean canIncrementInstance() {
        return !isPartitioned() && !undeployed;
    }

    public boolean canDecrementInstance() {
        return !isPartitioned() && !undeployed && plannedInstances > 1;
    }

    public ProcessingUnitStatus getStatus() {
        synchronized (admin) {
            return undeployed ? ProcessingUnitStatus.UNDEPLOYED : instances.size() == getPlannedNumberOfInstances() ? ProcessingUnitStatus.INTACT
                    : instances.isEmpty() ? ProcessingUnitStatus.SCHEDULED : ProcessingUnitStatus.COMPROMISED;
        }
    }

    public int getPlannedNumberOfInstances() {
        return isPartitioned() ? config.getPartitions() * (config.getBackups() + 1) : plannedInstances;
    }

    public QuiesceDetails getQuiesceDetails() {
        return quiesceDetails;
    }

    public ProcessingUnitInstance[] getInstances() {
        synchronized (admin) {
            return instances.toArray(new ProcessingUnitInstance[0]);
        }
    }

    public Space getSpace() {
        return space;
    }

    public Space[] getSpaces() {
        return space == null ? new Space[0] : new Space[]{space};
    }

    public boolean isRequiresIsolation() {
        return config.isRequiresIsolation();
    }

    public ProcessingUnitConfig getRequiredContainerZones() {
        return config;
    }

    public List<String> getPrimaryZones() {
        return config.getPrimaryZones();
    }

    public int getMaxInstancesPerVM() {
        return config.getMaxInstancesPerVM();
    }

    public int getMaxInstancesPerMachine() {
        return config.getMaxInstancesPerMachine();
    }

    /**
     * Places each planned instance that has no container on the least loaded container it may use.
     */
    public void provision(List<GridServiceContainer> containers) {
        if (undeployed) {
            return;
        }
        if (isPartitioned()) {
            for (int partition = 1; partition <= config.getPartitions(); partition++) {
                for (int backup = 0; backup <= config.getBackups(); backup++) {
                    if (find(partition, backup) == null) {
                        place(containers, partition, backup);
                    }
                }
            }
        } else {
            for (int number = 1; instances.size() < plannedInstances && number <= plannedInstances + instances.size(); number++) {
                if (find(number, 0) == null && !place(containers, number, 0)) {
                    break;
                }
            }
        }
    }

    private boolean place(List<GridServiceContainer> containers, int instanceId, int backupId) {
        GridServiceContainer target = containers.stream().filter(c -> canPlace(c, instanceId, null))
                .min(Comparator.comparingInt(c -> c.getProcessingUnitInstances().length)).orElse(null);
        if (target != null) {
            new ProcessingUnitInstance(this, instanceId, backupId, target).start();
        }
        return target != null;
    }

    /**
     * Whether an instance of this slot may run on the container, not counting the one that moves.
     */
    boolean canPlace(GridServiceContainer container, int instanceId, ProcessingUnitInstance moving) {
        List<ProcessingUnitInstance> onContainer = Arrays.asList(container.getProcessingUnitInstances());
        Set<String> zones = config.getZones();
        if (!zones.isEmpty() && container.getZones().stream().noneMatch(zones::contains)) {
            return false;
        }
        for (ProcessingUnitInstance other : onContainer) {
            ProcessingUnit unit = other.getProcessingUnit();
            if (unit != this && (isRequiresIsolation() || unit.isRequiresIsolation())) {
                return false;
            }
            if (unit == this && other != moving && isPartitioned() && other.getInstanceId() == instanceId) {
                return false;
            }
        }
        long onVm = onContainer.stream().filter(i -> i.getProcessingUnit() == this && i != moving).count();
        long onMachine = instances.stream().filter(i -> i != moving && i.getMachine() == container.getMachine()).count();
        if (config.getMaxInstancesPerVM() > 0 && onVm >= config.getMaxInstancesPerVM()
                || config.getMaxInstancesPerMachine() > 0 && onMachine >= config.getMaxInstancesPerMachine()) {
            return false;
        }
        for (Map.Entry<String, Integer> limit : config.getMaxInstancesPerZone().entrySet()) {
            long inZone = instances.stream().filter(i -> i != moving && i.getGridServiceContainer().getZones().contains(limit.getKey())).count();
            if (container.getZones().contains(limit.getKey()) && inZone >= limit.getValue()) {
                return false;
            }
        }
        return true;
    }

    private ProcessingUnitInstance find(int instanceId, int backupId) {
        return instances.stream().filter(i -> i.getInstanceId() == instanceId && i.getBackupId() == backupId).findFirst().orElse(null);
    }

    void added(ProcessingUnitInstance instance) {
        instances.add(instance);
    }

    void removed(ProcessingUnitInstance instance) {
        instances.remove(instance);
    }

    public void incrementInstance() {
        synchronized (admin) {
            plannedInstances++;
            admin.provision();
        }
    }

    void decrementInstance(ProcessingUnitInstance instance) {
        synchronized (admin) {
            plannedInstances--;
            instance.stop();
        }
    }

    /**
     * Stops every instance and removes the unit, and the space it holds, from the grid.
     */
    public void undeploy() {
        synchronized (admin) {
            undeployed = true;
            new ArrayList<>(instances).forEach(ProcessingUnitInstance::stop);
            admin.removeProcessingUnit(this);
            if (space != null) {
                space.destroy();
            }
        }
    }

    public void quiesce(String description) {
        setQuiesceState(new QuiesceDetails(QuiesceState.QUIESCED, description));
    }

    public void unquiesce() {
        setQuiesceState(new QuiesceDetails(QuiesceState.UNQUIESCED, null));
    }

    private void setQuiesceState(QuiesceDetails details) {
        synchronized (admin) {
            quiesceDetails = details;
            if (space != null) {
                space.setQuiesced(details.getStatus() == QuiesceState.QUIESCED);
            }
        }
    }
}
