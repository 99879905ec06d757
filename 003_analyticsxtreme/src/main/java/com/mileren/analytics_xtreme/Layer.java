package com.mileren.analytics_xtreme;

/**
 * Where a query runs: on the space (speed) or on the batch store (batch).
 */
public enum Layer {
    SPEED,
    BATCH
}
