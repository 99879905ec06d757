/*
 * Stand-in for the statistics side of a space's admin (served by no registry).
 */
package com.torvelio.core.admin;

import com.torvelio.core.filters.StatisticsHolder;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface StatisticsAdmin {

    boolean isStatisticsAvailable() throws RemoteException;

    /** The metrics whose names start with one of the prefixes. */
    Map<String, Object> getMetricSnapshots(List<String> prefixes) throws RemoteException;

    StatisticsHolder getHolder() throws RemoteException;
}
