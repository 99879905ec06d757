/*
 * Stand-in for the data grid platform's processing-unit types (served by no registry).
 */
package org.openspaces.admin.pu;

public enum ProcessingUnitType {
    STATELESS,
    STATEFUL
}
