/*
 * Stand-in for the data grid platform's JVM details (served by no registry).
 */
package org.openspaces.admin.vm;

import java.util.List;

public record VirtualMachineDetails(long pid, String vmName, String vmVersion, String vmVendor, long startTime,
                                    long memoryHeapInitInBytes, long memoryHeapMaxInBytes, long memoryNonHeapInitInBytes,
                                    long memoryNonHeapMaxInBytes, List<String> inputArguments, String classPath) {
}
