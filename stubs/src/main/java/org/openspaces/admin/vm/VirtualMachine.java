/*
 * Stand-in for the JVM of a container (served by no registry): every container runs in this JVM,
 * so its figures are this JVM's, read from java.lang.management.
 */
package org.openspaces.admin.vm;

import org.openspaces.admin.gsc.GridServiceContainer;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

/**
 * Builds each record afresh from the JVM's MXBeans; GC figures are summed over all collectors, and
 * a collector's -1, meaning unavailable, counts as zero.
 */
public class VirtualMachine {

    private final GridServiceContainer container;

    public VirtualMachine(GridServiceContainer container) {
        this.container = container;
    }

    public GridServiceContainer getGridServiceContainer() {
        return container;
    }

    public VirtualMachineDetails getDetails() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        return new VirtualMachineDetails(runtime.getPid(), runtime.getVmName(), runtime.getVmVersion(), runtime.getVmVendor(),
                runtime.getStartTime(), memory.getHeapMemoryUsage().getInit(), memory.getHeapMemoryUsage().getMax(),
                memory.getNonHeapMemoryUsage().getInit(), memory.getNonHeapMemoryUsage().getMax(),
                runtime.getInputArguments(), runtime.getClassPath());
    }

    public VirtualMachineStatistics getStatistics() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long gcCount = 0;
        long gcTime = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            gcCount += Math.max(0, gc.getCollectionCount());
            gcTime += Math.max(0, gc.getCollectionTime());
        }
        return new VirtualMachineStatistics(System.currentTimeMillis(), ManagementFactory.getRuntimeMXBean().getUptime(),
                memory.getHeapMemoryUsage().getCommitted(), memory.getHeapMemoryUsage().getUsed(),
                memory.getNonHeapMemoryUsage().getCommitted(), memory.getNonHeapMemoryUsage().getUsed(),
                threads.getThreadCount(), threads.getPeakThreadCount(), gcCount, gcTime);
    }
}
