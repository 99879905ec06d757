/*
 * Stand-in for the data grid platform's exception of a lookup of a space that does not exist
 * (served by no registry).
 */
package org.openspaces.core.space;

public class CannotFindSpaceException extends RuntimeException {

    public CannotFindSpaceException(String message) {
        super(message);
    }
}
