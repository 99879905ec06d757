/*
 * Stand-in for the data grid platform's suspend types of a space (served by no registry).
 */
package com.mileren.server.space.suspend;

public enum SuspendType {
    NONE,
    QUIESCED
}
