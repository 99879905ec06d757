/*
 * Load state recorded per batch index while it is being filled.
 */
package com.mileren.analytics_xtreme.batch_index;

public enum IndexState {
    Initializing,
    Initialized
}
