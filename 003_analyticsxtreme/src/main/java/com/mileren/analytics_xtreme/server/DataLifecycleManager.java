/*
 * Moves time-stamped entries of one space type from the space to a batch target and then evicts
 * them. The blocking feed() loop copies entries in consecutive (from, to] time slices once each
 * slice is older than the mutability period, and persists the slice's upper bound in an attribute
 * store as confirmedFeedTimestamp. evict() clears entries older than speedPeriod plus the eviction
 * buffer, but when a batch target exists it refuses to clear anything past the confirmed
 * timestamp, so only entries already fed are removed. The type descriptor and time adapter are
 * resolved lazily from the space once the type is registered, and optional batch index policies
 * add every fed document to a separate index service.
 */
package com.mileren.analytics_xtreme.server;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.analytics_xtreme.AnalyticsXtremeStatistics;
import com.mileren.analytics_xtreme.DataLifecyclePolicy;
import com.mileren.analytics_xtreme.batch_index.BatchIndexPolicy;
import com.mileren.analytics_xtreme.batch_index.BatchIndexUtils;
import com.mileren.analytics_xtreme.batch_index.service.BatchIndexService;
import com.mileren.analytics_xtreme.batch_index.service.BatchPartitionValues;
import com.mileren.analytics_xtreme.internal.TimeAdapter;
import com.mileren.analytics_xtreme.internal.TimeProvider;
import com.mileren.analytics_xtreme.spi.BatchDataTarget;
import com.mileren.attribute_store.AttributeStore;
import com.mileren.client.ClearModifiers;
import com.mileren.client.CountModifiers;
import com.mileren.client.iterator.SpaceIterator;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.metrics.Gauge;
import com.mileren.metrics.LongCounter;
import com.mileren.metrics.MetricRegistrator;
import com.mileren.query.QueryResultType;
import com.torvelio.core.client.SQLQuery;

import java.io.Closeable;
import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.CannotFindSpaceException;
import org.openspaces.core.space.SpaceProxyConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLifecycleManager implements Closeable {

    /**
     * Pause in milliseconds after a failed feed iteration; read from a system property, default
     * 5000.
     */
    private static final long ERROR_SLEEP_INTERVAL = Long.getLong("com.gs.analytics_xtreme.manager.error-retry-interval", 5000);

    private final Logger logger;
    private final String tableName;
    private final Clock clock;

    private final String typeName;

    private final String timeColumn;

    private final BatchDataTarget target;

    private final Duration mutabilityPeriod;

    private final Duration batchFeedInterval;

    private final int batchFeedSize;

    /**
     * Attribute-store key for the feed progress, e.g. table "Trade" gives
     * "Trade.confirmedFeedTimestamp"; null when there is no batch target.
     */
    private final String confirmedFeedTimestampKey;

    /**
     * Entries whose time column is earlier than the current time minus this duration are cleared
     * by evict.
     */
    private final Duration evictionThreshold;

    private final Duration evictionPollingInterval;

    /**
     * Shared query whose two parameters are reset on every feed(from, to); the range (from, to]
     * lets consecutive slices meet without overlap or gap.
     */
    private final SQLQuery<SpaceDocument> feedQuery;

    private final SQLQuery<SpaceDocument> evictionQuery;

    private final LongCounter evictedEntries = new LongCounter();

    private final LongCounter copiedEntries = new LongCounter();

    /**
     * Counter taken from the manager, incremented alongside this type's own copiedEntries.
     */
    private final LongCounter totalCopiedEntries;

    private final AttributeStore attributeStore;

    private final Object typeInitializedLock = new Object();

    private final Duration speedPeriod;

    private GigaSpace gigaSpace;
    private SpaceTypeDescriptor typeDescriptor;

    /**
     * Converts between Instant and the column's own type; set once the type descriptor is found.
     */
    private volatile TimeAdapter<?> timeAdapter;

    /**
     * Upper bound of the last slice fed and persisted; volatile so evict and the metrics gauge see
     * the feed loop's latest value.
     */
    private volatile Instant confirmedFeedTimestamp;

    /**
     * Consumed once by loadConfirmedFeedTimestamp, which resets it to false.
     */
    private boolean coldStart;

    private String batchIndexSpaceName;

    private BatchIndexService indexService;

    /**
     * Empty by default, so feedTarget's index loop does nothing unless usable policies were
     * configured.
     */
    private Map<String, BatchIndexPolicy> indexPolicies = new LinkedHashMap<>();

    DataLifecycleManager(DataLifecyclePolicy policy, AnalyticsXtremeManager manager, AnalyticsXtremeConfiguration config) {
        this.gigaSpace = manager.getGigaSpace();
        this.attributeStore = manager.getAttributeStore();
        this.clock = manager.getClock();
        this.totalCopiedEntries = manager.getTotalCopied();
        // Keeps only the text after the last dot, e.g. "com.acme.Trade" becomes "Trade"; also used
        // as the logger suffix and index table name.
        this.tableName = getSuffix(policy.getTypeName(), ".");
        String loggerName = getClass().getName() + "." + this.tableName;
        // Raises the java.util.logging level; this reaches the SLF4J logger only when SLF4J is
        // bound to java.util.logging.
        if (config.isVerbose()) {
            java.util.logging.Logger.getLogger(loggerName).setLevel(Level.FINEST);
        }
        this.logger = LoggerFactory.getLogger(loggerName);

        this.speedPeriod = parseDuration(policy.getSpeedPeriod());

        this.typeName = policy.getTypeName();

        this.timeColumn = policy.getTimeColumn();

        this.target = policy.getBatchDataTarget();

        // Mutability period and feed interval are parsed only with a batch target; the feed loop
        // relies on both being non-null.
        this.mutabilityPeriod = target != null ? parseDurationOrPercentage(policy.getMutabilityPeriod(), this.speedPeriod) : null;

        this.batchFeedInterval = target != null ? parseDurationOrPercentage(policy.getBatchFeedInterval(), this.speedPeriod) : null;

        this.batchFeedSize = policy.getBatchFeedSize();

        this.confirmedFeedTimestampKey = target != null ? this.tableName + ".confirmedFeedTimestamp" : null;

        // E.g. speedPeriod "PT1H" and buffer "10%" give 60 + 6 = 66 minutes.
        this.evictionThreshold = this.speedPeriod.plus(parseDurationOrPercentage(policy.getEvictionBuffer(), this.speedPeriod));

        this.evictionPollingInterval = parseDuration(policy.getEvictionPollingInterval());

        this.feedQuery = new SQLQuery<>(typeName, timeColumn + " > ? AND " + timeColumn + " <= ?", QueryResultType.DOCUMENT);

        this.evictionQuery = new SQLQuery<>(typeName, timeColumn + " < ?");

        if (logger.isInfoEnabled()) {
            logger.info(String.format("DataLifecycleManager created: timeColumn=%s, speedPeriod=%s, mutabilityPeriod=%s, " +
                    "batchFeedInterval=%s, batchFeedSize=%s, evictionThreshold=%s, evictionPollingInterval=%s",
                    timeColumn, TimeProvider.format(this.speedPeriod),
                    TimeProvider.format(mutabilityPeriod),
                    TimeProvider.format(batchFeedInterval), batchFeedSize,
                    TimeProvider.format(evictionThreshold),
                    TimeProvider.format(evictionPollingInterval)));
        }
        // An index whose column equals a partition column, compared case-insensitively, is dropped
        // with a warning.
        if (!policy.getBatchIndexPolicies().isEmpty()) {
            this.batchIndexSpaceName = policy.getBatchIndexSpaceName();
            Map<String, BatchIndexPolicy> policies = new LinkedHashMap<>();
            // check for indexing on same column as partition column, if so - remove from policy list
            for (Map.Entry<String, BatchIndexPolicy> entry : policy.getBatchIndexPolicies().entrySet()) {
                boolean ignoreIndex = false;
                for (String column : policy.getBatchDataTarget().getPartitionColumns()) {
                    if (entry.getKey().equalsIgnoreCase(column)) {
                        logger.warn("Detected illegal indexService configuration - batch indexService column and partition column are" +
                                " identical, indexService " + entry.getValue() + " will not be created for this policy");
                        ignoreIndex = true;
                        break;
                    }
                }
                if (!ignoreIndex)
                    policies.put(entry.getKey(), entry.getValue());
            }

            // The default empty map stays in place when every configured policy was dropped.
            if (!policies.isEmpty())
                this.indexPolicies = policies;
        }
    }

    /**
     * Parses ISO-8601 durations such as "PT30M"; on failure rethrows with the rejected text
     * appended to the message.
     */
    private static Duration parseDuration(String s) {
        try {
            return Duration.parse(s);
        } catch (DateTimeParseException e) {
            throw new DateTimeParseException(e.getMessage() + ": " + e.getParsedString(), e.getParsedString(), e.getErrorIndex());
        }
    }

    /**
     * A trailing "%" makes the value relative: "25%" of PT1H is 1h × 25 / 100 = 15 minutes; any
     * other text is parsed as an ISO-8601 duration.
     */
    private static Duration parseDurationOrPercentage(String s, Duration baseDuration) {
        Integer percentage = s.endsWith("%") ? Integer.parseInt(s.substring(0, s.length() - 1)) : null;
        return percentage != null ? baseDuration.multipliedBy(percentage).dividedBy(100) : parseDuration(s);
    }

    private static String getSuffix(String s, String token) {
        int pos = s.lastIndexOf(token);
        return pos == -1 ? s : s.substring(pos + token.length());
    }

    /**
     * Creates the index service proxy on first use, connecting to the space named
     * batchIndexSpaceName.
     */
    private BatchIndexService getIndexService() {
        if (indexService == null)
            indexService = BatchIndexService.proxy(new GigaSpaceConfigurer(new SpaceProxyConfigurer(batchIndexSpaceName)).create());
        return indexService;
    }

    public Duration getEvictionThreshold() {
        return evictionThreshold;
    }

    public Duration getEvictionPollingInterval() {
        return evictionPollingInterval;
    }

    public String getTableName() {
        return tableName;
    }

    public Duration getMutabilityPeriod() {
        return mutabilityPeriod;
    }

    public Duration getBatchFeedInterval() {
        return batchFeedInterval;
    }

    public long getEvictedEntries() {
        return evictedEntries.getCount();
    }

    public AnalyticsXtremeStatistics.TypeStatistics getStatistics() {
        return new AnalyticsXtremeStatistics.TypeStatistics.Builder()
                .statistics("confirmedFeedTimestamp", confirmedFeedTimestamp)
                .statistics("copied", copiedEntries.getCount())
                .statistics("evicted", evictedEntries.getCount())
                .build();
    }

    boolean hasBatchTarget() {
        return target != null;
    }

    void setColdStart(boolean coldStart) {
        this.coldStart = coldStart;
    }

    /**
     * Runs until interrupted: first restores or derives the starting timestamp, then feeds one
     * batchFeedInterval slice per iteration. A failed slice is retried after ERROR_SLEEP_INTERVAL
     * because confirmedFeedTimestamp only advances on success.
     */
    void feed() {
        logger.info("Batch processing activated");
        try {
            this.confirmedFeedTimestamp = initConfirmedFeedTimestamp();
        } catch (InterruptedException e) {
            logger.warn("Batch processing was interrupted");
            Thread.currentThread().interrupt();
            return;
        } catch (Exception e) {
            logger.error("Unexpected exception while initializing confirmedFeedTimestamp", e);
            return;
        }
        while (!Thread.interrupted()) {
            try {
                Instant nextFeedTimestamp = confirmedFeedTimestamp.plus(batchFeedInterval);
                // Example: confirmed 10:00, interval 1m, mutability 5m, now 10:03 gives next 10:01
                // and threshold 9:58, so the loop sleeps 3 minutes until 10:01 is outside the
                // mutable window.
                Instant threshold = clock.instant().minus(mutabilityPeriod);
                if (nextFeedTimestamp.isAfter(threshold)) {
                    Duration sleepDuration = Duration.between(threshold, nextFeedTimestamp);
                    if (logger.isDebugEnabled())
                        logger.debug(String.format("Next feed: %s to %s - exceeds mutability threshold (%s) - sleeping for %s seconds",
                                confirmedFeedTimestamp, nextFeedTimestamp, threshold, sleepDuration.toMillis() / 1000f));
                    Thread.sleep(sleepDuration.toMillis());
                }
                feed(confirmedFeedTimestamp, nextFeedTimestamp);
                // Progress advances only after it is stored; if the process stops between feeding
                // and storing, the restored value makes the same slice feed again.
                confirmedFeedTimestamp = updateConfirmedFeedTimestamp(nextFeedTimestamp);
            } catch (Exception e) {
                // Interruption may arrive wrapped in another exception, so the whole cause chain
                // is checked before treating the failure as an ordinary error.
                if (isInterrupted(e)) {
                    logInterrupted(e);
                    Thread.currentThread().interrupt();
                    return;
                }
                logger.error("Exception during batch processing: " + e.getMessage(), e);
                logger.info("Sleeping " + ERROR_SLEEP_INTERVAL + "ms before retry");
                try {
                    Thread.sleep(ERROR_SLEEP_INTERVAL);
                } catch (InterruptedException e1) {
                    logInterrupted(e1);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void logInterrupted(Throwable e) {
        if (logger.isDebugEnabled())
            logger.debug("Batch processing was interrupted", e);
        else
            logger.warn("Batch processing was interrupted");
    }

    /**
     * Walks the cause chain recursively, true when any link is an InterruptedException.
     */
    private boolean isInterrupted(Throwable e) {
        if (e instanceof InterruptedException)
            return true;
        Throwable cause = e.getCause();
        return cause != null && isInterrupted(cause);
    }

    void registerMetrics(MetricRegistrator metricRegistrator) {
        metricRegistrator.register("evicted-entries", evictedEntries);
        metricRegistrator.register("copied-entries", copiedEntries);
        // Read at collection time; reports "null" until the feed loop has initialized the
        // timestamp.
        metricRegistrator.register("confirmed-feed-timestamp", new Gauge<String>() {
            @Override
            public String getValue() throws Exception {
                return String.valueOf(confirmedFeedTimestamp);
            }
        });
    }

    /**
     * Retries every second on IOException with no limit; only interruption ends the loop without a
     * successful write.
     */
    private Instant updateConfirmedFeedTimestamp(Instant timestamp) throws InterruptedException {
        while (true) {
            try {
                attributeStore.set(confirmedFeedTimestampKey, timestamp.toString());
                return timestamp;
            } catch (IOException e) {
                logger.warn("Failed to update " + confirmedFeedTimestampKey + " to " + timestamp + ": " + e.getMessage());
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Waits until the type is registered, which also sets the time adapter that the query below
     * needs. A stored timestamp wins; otherwise it waits for any entry with a time after the epoch
     * and starts one second before that entry's time, so the entry falls inside the first (from,
     * to] slice.
     */
    private Instant initConfirmedFeedTimestamp() throws InterruptedException {
        final long retryInterval = 1000;

        while (getTypeDescriptor() == null)
            Thread.sleep(retryInterval);

        Instant result = loadConfirmedFeedTimestamp(retryInterval);
        if (result != null) {
            logger.info("Restored confirmedFeedTimestamp from attribute store: " + result);
            return result;
        }

        logger.info("ConfirmedFeedTimestamp is empty - searching for oldest entry...");
        SQLQuery<SpaceDocument> query = new SQLQuery<>(
                typeName, timeColumn + " > ?", QueryResultType.DOCUMENT, getTimeAdapter().fromInstant(Instant.EPOCH));
        SpaceDocument entry;
        while ((entry = gigaSpace.read(query)) == null)
            Thread.sleep(retryInterval);

        Instant oldest = getTimeAdapter().toInstant((Comparable<?>) entry.getProperty(timeColumn));
        result = oldest.minusSeconds(1L);
        logger.info("Timestamp of oldest entry is " + oldest + ", setting confirmedFeedTimestamp to " + result);
        return result;
    }

    /**
     * Returns null on cold start or when no value is stored; read failures are retried every
     * retryInterval ms.
     */
    private Instant loadConfirmedFeedTimestamp(long retryInterval) throws InterruptedException {
        if (coldStart) {
            coldStart = false;
            logger.info("Activated with coldStart - ignoring previous confirmedFeedTimestamp");
            return null;
        }

        while (true) {
            try {
                String s = attributeStore.get(confirmedFeedTimestampKey);
                return s != null ? Instant.parse(s) : null;
            } catch (IOException e) {
                logger.warn("Failed to retrieve " + confirmedFeedTimestampKey + " from attribute store: " + e.getMessage());
                Thread.sleep(retryInterval);
            }
        }
    }

    /**
     * Streams the slice through an iterator and hands it to the target in chunks, e.g. size 1000
     * and 2500 entries give chunks of 1000, 1000 and 500. Counters are bumped only after every
     * chunk is fed, so an exception leaves them unchanged though earlier chunks already reached
     * the target.
     */
    private void feed(Instant from, Instant to) {
        if (logger.isDebugEnabled())
            logger.debug("Feeding entries from " + from + " to " + to);
        feedQuery
                .setParameter(1, getTimeAdapter().fromInstant(from))
                .setParameter(2, getTimeAdapter().fromInstant(to));

        int numOfEntries = 0;
        List<SpaceDocument> batch = new ArrayList<>(batchFeedSize);
        try (SpaceIterator<SpaceDocument> iterator = gigaSpace.iterator(feedQuery, batchFeedSize)) {
            for (SpaceDocument entry : iterator) {
                batch.add(entry);
                numOfEntries++;
                if (batch.size() == batchFeedSize) {
                    feedTarget(batch);
                    batch.clear();
                }
            }
        }
        if (!batch.isEmpty())
            feedTarget(batch);
        copiedEntries.inc(numOfEntries);
        totalCopiedEntries.inc(numOfEntries);

        if (logger.isInfoEnabled())
            logger.info(String.format("Copied %s entries between %s and %s to batch", numOfEntries, from, to));
    }

    /**
     * For each document and index policy, collects the index value and partition column values;
     * documents with any of them null are not indexed. Index connection failures are only logged,
     * so the batch still reaches the target afterwards.
     */
    private void feedTarget(List<SpaceDocument> batch) {
        for (SpaceDocument document : batch) {
            for (Map.Entry<String, BatchIndexPolicy> entry : indexPolicies.entrySet()) {
                // get index value
                Object indexValue = document.getProperty(entry.getKey());

                // get partition path
                BatchIndexPolicy indexPolicy = entry.getValue();
                String indexName = entry.getKey();

                BatchPartitionValues partition = new BatchPartitionValues(Arrays.asList(target.getPartitionColumns()));
                for (String column : partition.getColumns()) {
                    partition.addValue(column, BatchIndexUtils.getPropertyIgnoreCase(document, column));
                }

                // add to indexService
                if (indexValue == null || partition.getValues().containsValue(null)) {
                    continue;
                }
                // Uses the timeAdapter field directly; it is already set because
                // initConfirmedFeedTimestamp waited for the type descriptor before any feed.
                Instant slice = BatchIndexUtils.calculateTimeSlice(indexPolicy.getGranularity(), ((TimeAdapter) timeAdapter).toInstant((Comparable) document.getProperty(timeColumn)));
                try {
                    getIndexService().addToIndex(tableName, indexName, indexValue, partition, slice);
                } catch (CannotFindSpaceException e) {
                    logger.warn("could not connect to indexService", e);
                }
            }
        }

        target.feed(batch, tableName, getTypeDescriptor());
    }

    /**
     * Example: currTime 12:00 and evictionThreshold 66 minutes clear entries before 10:54. Returns
     * the number cleared, or 0 when eviction is blocked or the clear fails.
     */
    int evict(Instant currTime) {
        Instant threshold = currTime.minus(evictionThreshold);

        String evictionBlocker = checkEvictionValid(threshold);
        if (evictionBlocker != null) {
            if (logger.isInfoEnabled())
                logger.info("Eviction skipped - " + evictionBlocker);
            return 0;
        }
        try {
            evictionQuery.setParameter(1, getTimeAdapter().fromInstant(threshold));
            int evicted = gigaSpace.clear(evictionQuery, ClearModifiers.NONE);

            evictedEntries.inc(evicted);
            if (logger.isDebugEnabled())
                logger.debug(String.format("Evicted %s entries below %s", evicted, threshold));
            // A dirty-read count with the same threshold reports entries still below it after the
            // clear.
            int remaining = gigaSpace.count(evictionQuery, CountModifiers.DIRTY_READ);
            if (remaining != 0)
                logger.warn(remaining + " entries survived eviction");
            return evicted;
        } catch (Exception e) {
            logger.warn("Eviction failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns a reason that blocks eviction, or null when it may proceed; with a batch target, a
     * threshold past the confirmed timestamp would drop entries not yet fed.
     */
    private String checkEvictionValid(Instant threshold) {
        if (getTypeDescriptor() == null)
            return "type is not registered in space";
        if (hasBatchTarget()) {
            Instant timestamp = confirmedFeedTimestamp;
            if (timestamp == null)
                return "confirmed feed timestamp has not been initialized yet";
            if (threshold.isAfter(timestamp))
                return String.format("cannot evict %s because confirmed feed timestamp is %s", threshold, timestamp);
        }
        return null;
    }

    /**
     * Returns null until the type is registered in the space; the first successful lookup also
     * sets the time adapter from the time column's declared type.
     */
    private SpaceTypeDescriptor getTypeDescriptor() {
        if (typeDescriptor == null) {
            // double-checked locking
            synchronized (typeInitializedLock) {
                if (typeDescriptor == null) {
                    typeDescriptor = gigaSpace.getTypeManager().getTypeDescriptor(typeName);
                    if (typeDescriptor != null)
                        timeAdapter = TimeAdapter.of(typeDescriptor.getFixedProperty(timeColumn).getType());
                }
            }
        }
        return typeDescriptor;
    }

    /**
     * Reached only after getTypeDescriptor has returned non-null, since the fallback dereferences
     * the descriptor.
     */
    private TimeAdapter getTimeAdapter() {
        if (timeAdapter == null)
            timeAdapter = TimeAdapter.of(getTypeDescriptor().getFixedProperty(timeColumn).getType());
        return timeAdapter;
    }

    /**
     * Closes only the batch target; the index service proxy is left as is.
     */
    @Override
    public void close() throws IOException {
        if (target != null)
            target.close();
    }
}
