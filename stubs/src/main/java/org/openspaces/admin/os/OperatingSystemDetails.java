/*
 * Stand-in for the data grid platform's operating system details (served by no registry).
 */
package org.openspaces.admin.os;

public record OperatingSystemDetails(String uid, String name, long timeDelta, long currentTimeInMillis, String arch,
                                     String version, int availableProcessors, long totalSwapSpaceSizeInBytes,
                                     long totalPhysicalMemorySizeInBytes, String hostName, String hostAddress,
                                     String vendor, String vendorCodeName, String vendorName, String vendorVersion) {
}
