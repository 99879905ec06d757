/*
 * Stand-in for the data grid platform's failed-demote exception (served by no registry).
 */
package com.mileren.admin.demote;

public class DemoteFailedException extends Exception {

    public DemoteFailedException(String message) {
        super(message);
    }
}
