/*
 * Stand-in for the data grid platform's property metadata (served by no registry).
 */
package com.mileren.metadata;

import java.io.Serializable;

public interface SpacePropertyDescriptor extends Serializable {

    String getName();

    Class<?> getType();

    String getTypeName();
}
