/*
 * Stand-in for the data grid platform's result of a change (served by no registry).
 */
package com.mileren.client;

import java.util.Collection;

public class ChangeResult<T> {

    private final Collection<ChangedEntryDetails<T>> results;

    public ChangeResult(Collection<ChangedEntryDetails<T>> results) {
        this.results = results;
    }

    public int getNumberOfChangedEntries() {
        return results.size();
    }

    public Collection<ChangedEntryDetails<T>> getResults() {
        return results;
    }
}
