/*
 * Stand-in for the data grid platform's type manager of a space (served by no registry).
 */
package org.openspaces.core;

import com.mileren.metadata.SpaceTypeDescriptor;
import com.torvelio.core.IJSpace;

public class GigaSpaceTypeManager {

    private final IJSpace space;

    GigaSpaceTypeManager(IJSpace space) {
        this.space = space;
    }

    /**
     * Registering a type that is already registered keeps the first descriptor.
     */
    public void registerTypeDescriptor(SpaceTypeDescriptor typeDescriptor) {
        space.registerType(typeDescriptor);
    }

    /**
     * Null while the type is not registered.
     */
    public SpaceTypeDescriptor getTypeDescriptor(String typeName) {
        return space.getTypeDescriptor(typeName);
    }
}
