/*
 * Stand-in for the data grid platform's details of one changed entry (served by no registry).
 */
package com.mileren.client;

import java.util.List;

public class ChangedEntryDetails<T> {

    private final List<ChangeOperationResult> changeOperationsResults;

    public ChangedEntryDetails(List<ChangeOperationResult> changeOperationsResults) {
        this.changeOperationsResults = changeOperationsResults;
    }

    public List<ChangeOperationResult> getChangeOperationsResults() {
        return changeOperationsResults;
    }
}
