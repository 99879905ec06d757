/*
 * Stand-in for the data grid platform's change set: the operations one change applies to each
 * matching entry, in order (served by no registry).
 */
package com.mileren.client;

import com.mileren.internal.client.mutators.CollectionChangeSpaceEntryMutatorResult;
import com.mileren.server.MutableServerEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChangeSet implements Serializable {

    private final List<CustomChangeOperation> operations = new ArrayList<>();

    public ChangeSet custom(CustomChangeOperation operation) {
        operations.add(operation);
        return this;
    }

    /**
     * Adds the item to the collection the path holds, unless it is there already.
     */
    public ChangeSet addToCollection(String path, Serializable item) {
        operations.add(new CustomChangeOperation() {
            @Override
            public Object change(MutableServerEntry entry) {
                Collection<Object> collection = entry.getPropertyValue(path);
                return new CollectionChangeSpaceEntryMutatorResult(!collection.contains(item) && collection.add(item));
            }

            @Override
            public String getName() {
                return "addToCollection";
            }
        });
        return this;
    }

    public List<CustomChangeOperation> getOperations() {
        return operations;
    }
}
