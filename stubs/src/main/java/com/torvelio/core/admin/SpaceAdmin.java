/*
 * Stand-in for a space's admin: its runtime information, its configuration and its statistics
 * (served by no registry).
 */
package com.torvelio.core.admin;

import com.torvelio.core.IJSpace;
import com.torvelio.core.filters.StatisticsHolder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SpaceAdmin implements IRemoteJSpaceAdmin, StatisticsAdmin {

    private final IJSpace space;

    public SpaceAdmin(IJSpace space) {
        this.space = space;
    }

    @Override
    public SpaceRuntimeInfo getRuntimeInfo() {
        return new SpaceRuntimeInfo(space.getTypeNames());
    }

    @Override
    public SpaceConfig getConfig() {
        return new SpaceConfig(space.getBlobStoreProperties());
    }

    @Override
    public boolean isStatisticsAvailable() {
        return space.isStatisticsAvailable();
    }

    @Override
    public Map<String, Object> getMetricSnapshots(List<String> prefixes) {
        return space.getMetrics().entrySet().stream().filter(e -> prefixes.stream().anyMatch(e.getKey()::startsWith))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @Override
    public StatisticsHolder getHolder() {
        return new StatisticsHolder(space.getBlobStoreStatistics());
    }
}
