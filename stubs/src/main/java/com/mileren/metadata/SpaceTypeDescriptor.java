/*
 * Stand-in for the data grid platform's type metadata (served by no registry).
 */
package com.mileren.metadata;

public interface SpaceTypeDescriptor {

    String getTypeName();

    String[] getPropertiesNames();
}
