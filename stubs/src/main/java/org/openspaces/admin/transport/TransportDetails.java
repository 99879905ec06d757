/*
 * Stand-in for the data grid platform's transport details of a container (served by no registry).
 */
package org.openspaces.admin.transport;

public record TransportDetails(String hostAddress, String hostName, String bindHost, int port, int minThreads,
                               int maxThreads, boolean sslEnabled) {
}
