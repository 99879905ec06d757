/*
 * Stand-in for the data grid platform's processing-unit states (served by no registry).
 */
package org.openspaces.admin.pu;

public enum ProcessingUnitStatus {
    SCHEDULED,
    INTACT,
    COMPROMISED,
    UNDEPLOYED
}
