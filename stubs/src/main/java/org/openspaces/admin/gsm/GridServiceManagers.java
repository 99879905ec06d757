/*
 * Stand-in for the data grid platform's manager list (served by no registry).
 */
package org.openspaces.admin.gsm;

public class GridServiceManagers {

    private final GridServiceManager[] managers;

    public GridServiceManagers(GridServiceManager[] managers) {
        this.managers = managers;
    }

    public GridServiceManager[] getManagers() {
        return managers;
    }
}
