/*
 * Stand-in for the data grid platform's container list (served by no registry).
 */
package org.openspaces.admin.gsc;

public class GridServiceContainers {

    private final GridServiceContainer[] containers;

    public GridServiceContainers(GridServiceContainer[] containers) {
        this.containers = containers;
    }

    public GridServiceContainer[] getContainers() {
        return containers;
    }
}
