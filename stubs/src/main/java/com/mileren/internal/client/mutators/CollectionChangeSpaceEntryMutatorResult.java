/*
 * Stand-in for the data grid platform's result of an addToCollection change (served by no
 * registry).
 */
package com.mileren.internal.client.mutators;

import java.io.Serializable;

public class CollectionChangeSpaceEntryMutatorResult implements Serializable {

    private final boolean collectionChanged;

    public CollectionChangeSpaceEntryMutatorResult(boolean collectionChanged) {
        this.collectionChanged = collectionChanged;
    }

    public boolean isCollectionChanged() {
        return collectionChanged;
    }
}
