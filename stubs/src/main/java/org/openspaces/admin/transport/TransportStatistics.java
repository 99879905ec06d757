/*
 * Stand-in for the data grid platform's transport statistics of a container (served by no
 * registry).
 */
package org.openspaces.admin.transport;

public record TransportStatistics(long timestamp, long completedTaskCount, int activeThreadsCount, int maxThreads,
                                  int queueSize) {
}
