/*
 * Stand-in for the data grid platform's quiesce states (served by no registry).
 */
package com.mileren.admin.quiesce;

public enum QuiesceState {
    QUIESCED,
    UNQUIESCED
}
