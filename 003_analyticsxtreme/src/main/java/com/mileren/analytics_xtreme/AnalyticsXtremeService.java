package com.mileren.analytics_xtreme;

import java.util.Map;

import org.openspaces.core.GigaSpace;
import org.openspaces.remoting.ExecutorRemotingProxyConfigurer;

/**
 * The remote service of a space running AnalyticsXtreme.
 */
public interface AnalyticsXtremeService {

    /**
     * Returns a proxy that sends each call through executor remoting over the given space.
     */
    static AnalyticsXtremeService proxy(GigaSpace gigaSpace) {
        return new ExecutorRemotingProxyConfigurer<AnalyticsXtremeService>(gigaSpace, AnalyticsXtremeService.class).proxy();
    }

    AnalyticsXtremeConfiguration getConfiguration();

    /**
     * The statistics of each partition, keyed by partition id.
     */
    Map<Integer, AnalyticsXtremeStatistics> getStatistics();
}
