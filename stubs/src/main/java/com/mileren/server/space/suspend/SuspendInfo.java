/*
 * Stand-in for the data grid platform's suspend state of a space instance (served by no registry).
 */
package com.mileren.server.space.suspend;

public class SuspendInfo {

    private final SuspendType suspendType;

    public SuspendInfo(SuspendType suspendType) {
        this.suspendType = suspendType;
    }

    public SuspendType getSuspendType() {
        return suspendType;
    }
}
