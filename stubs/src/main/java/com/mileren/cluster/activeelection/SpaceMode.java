/*
 * Stand-in for the data grid platform's space modes (served by no registry).
 */
package com.mileren.cluster.activeelection;

public enum SpaceMode {
    NONE,
    PRIMARY,
    BACKUP
}
