/*
 * Stand-in for the data grid platform's manager cluster types (served by no registry).
 */
package com.mileren.start.manager;

public enum ManagerClusterType {
    SERVICE_GRID,
    KUBERNETES
}
