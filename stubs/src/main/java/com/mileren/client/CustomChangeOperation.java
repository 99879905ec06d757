/*
 * Stand-in for the data grid platform's change operation that runs inside the space on each
 * matching entry (served by no registry).
 */
package com.mileren.client;

import com.mileren.server.MutableServerEntry;

import java.io.Serializable;

public abstract class CustomChangeOperation implements Serializable {

    /**
     * Changes the entry; the returned value is the operation's result.
     */
    public abstract Object change(MutableServerEntry entry);

    public abstract String getName();
}
