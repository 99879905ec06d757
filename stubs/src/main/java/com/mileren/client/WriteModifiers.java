/*
 * Stand-in for the data grid platform's write modifiers. A write without one updates an entry of
 * the same id or writes a new one (served by no registry).
 */
package com.mileren.client;

public enum WriteModifiers {
    /** The write fails with EntryAlreadyInSpaceException when an entry of the same id exists. */
    WRITE_ONLY
}
