/*
 * Stand-in for the data grid platform's details of one changed entry (served by no registry).
 */
package com.mileren.client;

import java.util.List;

public class ChangedEntryDetails<T> {

    private final String typeName;
    private final Object id;
    private final int version;
    private final List<ChangeOperationResult> changeOperationsResults;

    public ChangedEntryDetails(String typeName, Object id, int version, List<ChangeOperationResult> changeOperationsResults) {
        this.typeName = typeName;
        this.id = id;
        this.version = version;
        this.changeOperationsResults = changeOperationsResults;
    }

    public String getTypeName() {
        return typeName;
    }

    public Object getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public List<ChangeOperationResult> getChangeOperationsResults() {
        return changeOperationsResults;
    }
}
