/*
 * Stand-in for the data grid platform's result types (served by no registry). The space holds
 * documents only, so a read always returns the type's document class.
 */
package com.mileren.query;

public enum QueryResultType {
    DOCUMENT
}
