/*
 * Stand-in for the data grid platform's operating system statistics (served by no registry).
 */
package org.openspaces.admin.os;

public record OperatingSystemStatistics(long timestamp, long adminTimestamp, long freeSwapSpaceSizeInBytes,
                                        long freePhysicalMemorySizeInBytes, long actualFreePhysicalMemorySizeInBytes,
                                        double physicalMemoryUsedPerc, double cpuPerc, long actualMemoryUsed) {
}
