/*
 * Stand-in for the data grid platform's document support setting of a property (served by no
 * registry).
 */
package com.mileren.metadata;

public enum SpaceDocumentSupport {
}
