/*
 * Builds one DataLifecycleManager per configured table policy and drives them from a shared
 * scheduled thread pool while the manager is active. Tables are grouped by eviction polling
 * interval, so each distinct interval gets a single fixed-delay eviction task that covers all its
 * tables. Each table with a batch target gets one submitted feed task. setActive starts or cancels
 * these tasks, and close cancels them before releasing the pool, the attribute store and the table
 * managers. Copy and eviction totals live in shared counters that feed both statistics snapshots
 * and registered metrics.
 */
package com.mileren.analytics_xtreme.server;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.analytics_xtreme.AnalyticsXtremeStatistics;
import com.mileren.analytics_xtreme.DataLifecyclePolicy;
import com.mileren.analytics_xtreme.internal.TimeProvider;
import com.mileren.attribute_store.AttributeStore;
import com.mileren.internal.utils.concurrent.GSThreadFactory;
import com.mileren.metrics.LongCounter;
import com.mileren.metrics.MetricRegistrator;

import java.io.Closeable;
import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.openspaces.core.GigaSpace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsXtremeManager implements Closeable {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * Keyed by table type name, filled only in the constructor and only read afterwards in this
     * class.
     */
    private final Map<String, DataLifecycleManager> tablesManagers = new HashMap<>();
    /**
     * Duration compares by value, so tables with equal polling intervals share one list and
     * therefore one scheduled eviction task.
     */
    private final Map<Duration, Collection<DataLifecycleManager>> evictionGroups = new HashMap<>();
    /**
     * Handles of the running feed and eviction tasks, guarded by their own monitor and emptied by
     * stop so that a later start schedules fresh ones.
     */
    private final Collection<Future<?>> tasks = new ArrayList<>();

    private final ScheduledExecutorService executorService;
    private final GigaSpace gigaSpace;
    private final AttributeStore attributeStore;

    /**
     * Written only inside setActive's synchronized block, after start or stop has returned.
     */
    private boolean active;
    private final LongCounter totalEvicted = new LongCounter();
    private final LongCounter totalCopied = new LongCounter();

    private final Clock clock;

    public AnalyticsXtremeManager(AnalyticsXtremeConfiguration config, GigaSpace gigaSpace, AttributeStore attributeStore) {
        // UTC system clock; both the eviction cut-off instants and the statistics snapshot times
        // come from it.
        this.clock = Clock.systemUTC();
        this.gigaSpace = gigaSpace;
        this.attributeStore = attributeStore;
        int policiesWithBatchTarget = 0;

        for (DataLifecyclePolicy policy : config.getPolicies().values()) {
            TimeProvider timeProvider = TimeProvider.of(policy.getTimeFormat());

            // A speed period that parses as a concrete time is a fixed instant rather than a
            // rolling period, so the policy gets no manager, no eviction group and no thread.
            if (timeProvider.tryParse(policy.getSpeedPeriod()).isPresent()) {
                logger.info(String.format("speedPeriod for table %s is a fixed instant (%s) - this is supported for testing purposes only and will not be copied or evicted", policy.getTypeName(), policy.getSpeedPeriod()));
                continue;
            }
            DataLifecycleManager manager = new DataLifecycleManager(policy, this, config);
            tablesManagers.put(policy.getTypeName(), manager);
            Duration evictionPollingInterval = manager.getEvictionPollingInterval();
            if (!evictionGroups.containsKey(evictionPollingInterval)) {
                evictionGroups.put(evictionPollingInterval, new ArrayList<>());
            }
            evictionGroups.get(evictionPollingInterval).add(manager);

            // Only these tables need a feed task, so they are counted to size the pool.
            if (manager.hasBatchTarget()) {
                policiesWithBatchTarget++;
            }
        }

        // One thread per feed task plus one per eviction group, so every started task can hold a
        // thread at once; e.g. three policies, two with batch targets, with intervals of 1m, 1m
        // and 5m give 2 + 2 = 4 threads.
        this.executorService = Executors.newScheduledThreadPool(policiesWithBatchTarget + evictionGroups.size(), new GSThreadFactory("analytics-xtreme-manager", true));

        if (logger.isInfoEnabled()) {
            logger.info(String.format("AnalyticsXtremeManager created: policies=%s, verbose=%s, coldStart=%s", config.getPolicies().size(), config.isVerbose(), config.isColdStart()));
        }
    }

    public GigaSpace getGigaSpace() {
        return gigaSpace;
    }

    public Clock getClock() {
        return clock;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Transitions are serialized on this object, and repeating the current state is a no-op.
     * active changes only after start or stop returns, so an exception from them leaves it
     * unchanged.
     */
    public void setActive(boolean newActive, boolean coldStart) {
        synchronized (this) {
            if (this.active == newActive) {
                return;
            }
            if (newActive) {
                start(coldStart);
            } else {
                stop();
            }
            active = newActive;
        }
    }

    public DataLifecycleManager getTableLifecycleManager(String name) {
        return tablesManagers.get(name);
    }

    public Map<Duration, Collection<DataLifecycleManager>> getEvictionGroups() {
        return evictionGroups;
    }

    public AttributeStore getAttributeStore() {
        return attributeStore;
    }

    /**
     * Combines the global counters with each table's own statistics, stored under its type name.
     */
    public AnalyticsXtremeStatistics getStatistics() {
        AnalyticsXtremeStatistics.Builder builder = new AnalyticsXtremeStatistics.Builder()
                .snapshotTime(clock.instant())
                .statistics("totalCopied", totalCopied.getCount())
                .statistics("totalEvicted", totalEvicted.getCount());

        tablesManagers.forEach((k,v) -> builder.typeStatistics(k, v.getStatistics()));

        return builder.build();
    }
    private void start(boolean coldStart) {
        logger.info("Started (cold=" + coldStart + ")");
        synchronized (tasks) {
            tablesManagers.values().stream()
                    .filter(DataLifecycleManager::hasBatchTarget)
                    .forEach(tableManager -> {
                        // The cold-start flag is set on each batch table before its feed task is
                        // submitted, so the feed run sees it.
                        tableManager.setColdStart(coldStart);
                        tasks.add(executorService.submit(tableManager::feed));

                    });

            // Initial delay 0 runs eviction at once. The fixed delay is measured from the end of
            // each run, so runs of one group never overlap.
            evictionGroups.forEach((evictionPollingInterval, managers) ->
                    tasks.add(executorService.scheduleWithFixedDelay(() -> evict(managers), 0, evictionPollingInterval.toMillis(), TimeUnit.MILLISECONDS)));
        }
    }

    private void stop() {
        logger.info("Stopped");
        synchronized (tasks) {
            // Cancels with interruption, so running feed and eviction work is interrupted rather
            // than left to finish; clearing lets a later start add fresh handles.
            tasks.forEach(task -> task.cancel(true));
            tasks.clear();
        }
    }

    private void evict(Collection<DataLifecycleManager> managers) {
        // One instant is taken for the whole group, so every table in it evicts against the same
        // cut-off.
        Instant currTime = clock.instant();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Started eviction for entries older than %s", currTime));
        }

        // This local sum shadows the field and is added to the shared counter once per run.
        int totalEvicted = 0;
        for (DataLifecycleManager tableManager : managers) {
            totalEvicted += tableManager.evict(currTime);
        }
        this.totalEvicted.inc(totalEvicted);

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Finished eviction for entries older than %s - %s entries were evicted", currTime, totalEvicted));
        }
    }

    public void registerMetrics(MetricRegistrator metricRegistrator) {
        metricRegistrator.register("evicted-entries", totalEvicted);
        metricRegistrator.register("copied-entries", totalCopied);

        // Each table registers through a registrator extended with its table name, which keeps
        // per-table metric names apart.
        tablesManagers.values().forEach(t -> t.registerMetrics(metricRegistrator.extend(t.getTableName())));
    }

    public LongCounter getTotalCopied() {
        return totalCopied;
    }

    public LongCounter getTotalEvicted() {
        return totalEvicted;
    }

    @Override
    public void close() throws IOException {
        logger.debug("Closing");
        // Tasks are cancelled and the pool shut down before the attribute store and table managers
        // close. An IOException from attributeStore.close propagates before any table manager is
        // closed. A failure in one table manager is logged and the rest are still closed.
        stop();
        executorService.shutdown();
        attributeStore.close();
        tablesManagers.values().forEach(tableManager -> {
            try {
                tableManager.close();
            } catch (IOException e) {
                logger.warn("Failed to close table manager for type " + tableManager.getTableName(), e);
            }
        });
        logger.info("Closed");
    }
}
