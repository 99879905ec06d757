/*
 * Stand-in for the data grid platform's quiesce state of a processing unit (served by no
 * registry).
 */
package org.openspaces.admin.quiesce;

import com.mileren.admin.quiesce.QuiesceState;

public class QuiesceDetails {

    private final QuiesceState status;
    private final String description;

    public QuiesceDetails(QuiesceState status, String description) {
        this.status = status;
        this.description = description;
    }

    public QuiesceState getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
