/*
 * Stand-in for the data grid platform's processing-unit list (served by no registry).
 */
package org.openspaces.admin.pu;

import java.util.Arrays;

public class ProcessingUnits {

    private final ProcessingUnit[] processingUnits;

    public ProcessingUnits(ProcessingUnit[] processingUnits) {
        this.processingUnits = processingUnits;
    }

    public ProcessingUnit[] getProcessingUnits() {
        return processingUnits;
    }

    /**
     * Null when no unit has that name.
     */
    public ProcessingUnit getProcessingUnit(String name) {
        return Arrays.stream(processingUnits).filter(unit -> unit.getName().equals(name)).findFirst().orElse(null);
    }
}
