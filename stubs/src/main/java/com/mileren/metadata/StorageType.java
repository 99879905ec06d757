/*
 * Stand-in for the data grid platform's storage type of a property (served by no registry).
 */
package com.mileren.metadata;

public enum StorageType {
}
