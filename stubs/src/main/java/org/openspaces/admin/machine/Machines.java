/*
 * Stand-in for the data grid platform's host list (served by no registry).
 */
package org.openspaces.admin.machine;

public class Machines {

    private final Machine[] machines;

    public Machines(Machine[] machines) {
        this.machines = machines;
    }

    public Machine[] getMachines() {
        return machines;
    }
}
