/*
 * Stand-in for the data grid platform's processing unit with its planned topology (served by no
 * registry).
 */
package org.openspaces.admin.internal.pu;

import org.openspaces.admin.internal.admin.DefaultAdmin;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.config.ProcessingUnitConfig;

public class InternalProcessingUnit extends ProcessingUnit {

    public InternalProcessingUnit(DefaultAdmin admin, ProcessingUnitConfig config) {
        super(admin, config);
    }

    public String getClusterSchema() {
        return config.getClusterSchema();
    }

    public int getPlannedNumberOfPartitions() {
        return config.getPartitions();
    }

    public int getNumberOfBackups() {
        return config.getBackups();
    }
}
