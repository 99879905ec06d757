/*
 * Stand-in for the data grid platform's Admin API (served by no registry) and for the grid it
 * reports: a small grid inside this JVM, whose one host is this machine. It has one manager and the
 * containers started through it; deployed processing units and spaces are placed on those
 * containers, and every change to the grid is made under this object's lock.
 */
package org.openspaces.admin.internal.admin;

import com.mileren.start.SystemLocations;
import org.openspaces.admin.gsc.GridServiceContainer;
import org.openspaces.admin.gsc.GridServiceContainers;
import org.openspaces.admin.gsm.GridServiceManager;
import org.openspaces.admin.gsm.GridServiceManagers;
import org.openspaces.admin.internal.pu.InternalProcessingUnit;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.machine.Machines;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.ProcessingUnits;
import org.openspaces.admin.pu.config.ProcessingUnitConfig;
import org.openspaces.admin.space.Space;
import org.openspaces.admin.space.Spaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultAdmin {

    private final Map<String, GridServiceContainer> containers = new LinkedHashMap<>();
    private final Map<String, ProcessingUnit> processingUnits = new LinkedHashMap<>();
    private Machine machine;
    private GridServiceManager manager;
    private int startedContainers;

    /**
     * Discovers the grid: this machine and the manager on it.
     */
    public synchronized void begin() {
        machine = new Machine(this);
        manager = new GridServiceManager(this, machine, SystemLocations.singleton().work("deploy").toFile());
    }

    public synchronized void close() {
        new ArrayList<>(containers.values()).forEach(GridServiceContainer::kill);
    }

    public synchronized Machines getMachines() {
        return new Machines(machine == null ? new Machine[0] : new Machine[]{machine});
    }

    public synchronized GridServiceManagers getGridServiceManagers() {
        return new GridServiceManagers(manager == null ? new GridServiceManager[0] : new GridServiceManager[]{manager});
    }

    public synchronized GridServiceContainers getGridServiceContainers() {
        return new GridServiceContainers(containers.values().toArray(new GridServiceContainer[0]));
    }

    public synchronized ProcessingUnits getProcessingUnits() {
        return new ProcessingUnits(processingUnits.values().toArray(new ProcessingUnit[0]));
    }

    public synchronized Spaces getSpaces() {
        return new Spaces(processingUnits.values().stream().map(ProcessingUnit::getSpace)
                .filter(space -> space != null).toArray(Space[]::new));
    }

    /**
     * Starts a container on the machine; units waiting for room are placed on it at once.
     */
    public synchronized GridServiceContainer startContainer(Machine machine, String zone) {
        GridServiceContainer container = new GridServiceContainer(this, "gsc~" + (++startedContainers), machine, zone);
        containers.put(container.getId(), container);
        provision();
        return container;
    }

    public synchronized void removeContainer(GridServiceContainer container) {
        containers.remove(container.getId());
    }

    public synchronized ProcessingUnit deploy(ProcessingUnitConfig config) {
        ProcessingUnit unit = new InternalProcessingUnit(this, config);
        processingUnits.put(unit.getName(), unit);
        provision();
        return unit;
    }

    public synchronized void removeProcessingUnit(ProcessingUnit unit) {
        processingUnits.remove(unit.getName());
    }

    /**
     * Places every planned instance that has no container yet, where one has room.
     */
    public synchronized void provision() {
        List<GridServiceContainer> running = new ArrayList<>(containers.values());
        processingUnits.values().forEach(unit -> unit.provision(running));
    }
}
