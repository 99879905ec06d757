/*
 * Stand-in for the data grid platform's system information. The manager's cluster type comes from
 * the system property com.gs.manager.cluster.type (SERVICE_GRID unless set) (served by no
 * registry).
 */
package com.mileren.start;

import com.mileren.start.manager.ManagerClusterType;

public class SystemInfo {

    private static final SystemInfo INSTANCE = new SystemInfo();

    public static SystemInfo singleton() {
        return INSTANCE;
    }

    public ManagerClusterInfo getManagerClusterInfo() {
        return new ManagerClusterInfo(ManagerClusterType.valueOf(System.getProperty("com.gs.manager.cluster.type", "SERVICE_GRID")));
    }

    public static class ManagerClusterInfo {
        private final ManagerClusterType managerClusterType;

        ManagerClusterInfo(ManagerClusterType managerClusterType) {
            this.managerClusterType = managerClusterType;
        }

        public ManagerClusterType getManagerClusterType() {
            return managerClusterType;
        }
    }
}
