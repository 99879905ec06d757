/*
 * Maps each time-slice start to a partition count.
 */
package com.mileren.analytics_xtreme.batch_index.service;

import java.time.Instant;
import java.util.Map;

public interface ValueDistributionInfo {

    Map<Instant, Integer> getPartitionsPerSlice();
}
