/*
 * Stand-in for the data grid platform's index types (served by no registry).
 */
package com.mileren.metadata.index;

public enum SpaceIndexType {
    EQUAL,
    ORDERED
}
