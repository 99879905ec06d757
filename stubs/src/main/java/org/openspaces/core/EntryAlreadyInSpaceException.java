/*
 * Stand-in for the data grid platform's exception of a write whose id is already in the space
 * (served by no registry).
 */
package org.openspaces.core;

public class EntryAlreadyInSpaceException extends RuntimeException {

    public EntryAlreadyInSpaceException(String message) {
        super(message);
    }
}
