/*
 * Stand-in for the data grid platform's JVM statistics (served by no registry).
 */
package org.openspaces.admin.vm;

public record VirtualMachineStatistics(long timestamp, long uptime, long memoryHeapCommittedInBytes,
                                       long memoryHeapUsedInBytes, long memoryNonHeapCommittedInBytes,
                                       long memoryNonHeapUsedInBytes, int threadCount, int peakThreadCount, long gcCount,
                                       long gcTime) {
}
