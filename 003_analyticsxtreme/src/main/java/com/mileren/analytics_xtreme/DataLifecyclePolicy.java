package com.mileren.analytics_xtreme;

import com.mileren.analytics_xtreme.batch_index.BatchIndexPolicy;
import com.mileren.analytics_xtreme.spark.SparkHiveBatchDataSource;
import com.mileren.analytics_xtreme.spark.SparkHiveBatchDataTarget;
import com.mileren.analytics_xtreme.spi.BatchDataSource;
import com.mileren.analytics_xtreme.spi.BatchDataTarget;
import com.mileren.internal.io.IOUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lifecycle settings for one space type, sent between processes through Externalizable. The wire
 * format is the field order in writeExternal, and readExternal must read the fields back in
 * exactly that order. Duration defaults are ISO-8601 strings, for example "PT1M" for the feed and
 * polling intervals and "PT10M" for the eviction buffer.
 */
public class DataLifecyclePolicy implements Externalizable {

    /**
     * Default setting for percentage of the process time for the speed tier.
     */
    public static final String DEFAULT_MUTABILITY_PERIOD = "80%";
    /**
     * Default setting for frequency of the batch-ETL operation.
     */
    public static final String DEFAULT_BATCH_FEED_INTERVAL = Duration.ofMinutes(1).toString();
    /**
     * Default setting for the batch-ETL transactional granularity.
     */
    public static final int DEFAULT_BATCH_FEED_SIZE = 1_000;
    /**
     * Default setting for margin for eviction.
     */
    public static final String DEFAULT_EVICTION_BUFFER = Duration.ofMinutes(10).toString();
    /**
     * Default setting for how frequently to run eviction.
     */
    public static final String DEFAULT_EVICTION_POLLING_INTERVAL = Duration.ofMinutes(1).toString();

    /**
     * Externalizable streams only what writeExternal writes. Any field added, removed or reordered
     * there changes the format regardless of this value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The type to which the policy applies.
     *
     * @return the type name
     */
    private String typeName;

    /**
     * The date-time column in the type for placing data on the timeline.
     *
     * @return the time column name
     */
    private String timeColumn;

    /**
     * The date-time format in the timestamp column.
     * Format must comply to Java's {@link java.time.format.DateTimeFormatter#ofPattern(String)} definition.
     *
     * @return the time format for parsing the timeColumn
     * @see java.time.format.DateTimeFormatter#ofPattern(String)
     */
    private String timeFormat;

    /**
     * How long, counted from the current time, to store data in the speed tier.
     *
     * @return the period interval (ISO-8601 format, or %-of-total).
     * @see Duration#parse(CharSequence)
     */
    private String speedPeriod;

    /**
     * Information about the analytics data source.
     *
     * @return the archive data source
     */
    private BatchDataSource batchDataSource;

    /**
     * Information about the analytics data target.
     *
     * @return the archive data target
     */
    private BatchDataTarget batchDataTarget;

    /**
     * Percent of Data Speed Period will be used as Mutability Period.
     *
     * @return the mutability period value
     */
    private String mutabilityPeriod = DEFAULT_MUTABILITY_PERIOD;

    /**
     * An ETL operation will be scheduled to run this often.
     *
     * @return the feed interval (ISO-8601 format)
     * @see Duration#parse(CharSequence)
     */
    private String batchFeedInterval = DEFAULT_BATCH_FEED_INTERVAL;

    /**
     * The max number of objects that are transferred in a single ETL operation.
     *
     * @return the batch feed size
     */
    private int batchFeedSize = DEFAULT_BATCH_FEED_SIZE;

    /**
     * Buffer that the archive-away process will keep with respect to timing.
     *
     * @return the eviction buffer (ISO-8601 format, or %-of-total).
     * @see Duration#parse(CharSequence)
     */
    private String evictionBuffer = DEFAULT_EVICTION_BUFFER;

    /**
     * Schedule to verify if there is data migrated that can be evicted from using space.
     *
     * @return the eviction polling interval (ISO-8601 format)
     * @see Duration#parse(CharSequence)
     */
    private String evictionPollingInterval = DEFAULT_EVICTION_POLLING_INTERVAL;

    /**
     * Policies for batch index.
     *
     * @return the batch index policies.
     */
    private Map<String, BatchIndexPolicy> batchIndexPolicies = new LinkedHashMap<>();

    /**
     * Name of the batch index space configured for the external archiver application.
     *
     * @return the batch index name
     */
    private String batchIndexSpaceName;

    /**
     * Externalizable needs a public no-arg constructor. The defaults and the empty map set by the
     * field initializers are in place before readExternal fills the object.
     */
    public DataLifecyclePolicy() {
    }

    public DataLifecyclePolicy(Builder builder) {
        this.typeName = builder.typeName;
        this.timeColumn = builder.timeColumn;
        this.timeFormat = builder.timeFormat;
        this.speedPeriod = builder.speedPeriod;
        this.batchDataSource = builder.batchDataSource;
        this.batchDataTarget = builder.batchDataTarget;
        this.mutabilityPeriod = builder.mutabilityPeriod;
        this.batchFeedInterval = builder.batchFeedInterval;
        this.batchFeedSize = builder.batchFeedSize;
        this.evictionBuffer = builder.evictionBuffer;
        this.evictionPollingInterval = builder.evictionPollingInterval;
        // The map is the builder's own instance, not a copy. A policy added to the builder after
        // build() also shows up here and is serialized.
        this.batchIndexPolicies = builder.batchIndexPolicies;
        this.batchIndexSpaceName = builder.batchIndexSpaceName;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTimeColumn() {
        return timeColumn;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getSpeedPeriod() {
        return speedPeriod;
    }

    public BatchDataSource getBatchDataSource() {
        return batchDataSource;
    }

    public BatchDataTarget getBatchDataTarget() {
        return batchDataTarget;
    }

    public String getMutabilityPeriod() {
        return mutabilityPeriod;
    }

    public String getBatchFeedInterval() {
        return batchFeedInterval;
    }

    public int getBatchFeedSize() {
        return batchFeedSize;
    }

    public String getEvictionBuffer() {
        return evictionBuffer;
    }

    public String getEvictionPollingInterval() {
        return evictionPollingInterval;
    }

    /**
     * Returns the live map, so changes made through it are seen by writeExternal.
     */
    public Map<String, BatchIndexPolicy> getBatchIndexPolicies() {
        return batchIndexPolicies;
    }

    public String getBatchIndexSpaceName() {
        return batchIndexSpaceName;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        boolean isHive = this.batchDataSource instanceof SparkHiveBatchDataSource
                || this.batchDataTarget instanceof SparkHiveBatchDataTarget;
        // Each field is written in a fixed order. Nulls are passed straight to IOUtils, so the
        // reader gets them back in the same slots.
        IOUtils.writeString(out, typeName);
        IOUtils.writeString(out, timeColumn);
        IOUtils.writeString(out, timeFormat);
        IOUtils.writeString(out, speedPeriod);
        IOUtils.writeObject(out, batchDataSource);
        IOUtils.writeObject(out, batchDataTarget);
        IOUtils.writeString(out, mutabilityPeriod);
        IOUtils.writeString(out, batchFeedInterval);
        IOUtils.writeInt(out, batchFeedSize);
        IOUtils.writeString(out, evictionBuffer);
        IOUtils.writeString(out, evictionPollingInterval);
        IOUtils.writeString(out, batchIndexSpaceName);
        // Only the count and the values are written, not the keys. The reader rebuilds each key
        // from getColumnName(), so a key must equal its policy's column name, which
        // addBatchIndexPolicy ensures.
        IOUtils.writeInt(out, batchIndexPolicies.size());
        if (batchIndexPolicies.size() > 0) {
            for (BatchIndexPolicy indexPolicy : batchIndexPolicies.values()) {
                IOUtils.writeObject(out, indexPolicy);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in the same order as writeExternal.
        this.typeName = IOUtils.readString(in);
        this.timeColumn = IOUtils.readString(in);
        this.timeFormat = IOUtils.readString(in);
        this.speedPeriod = IOUtils.readString(in);
        this.batchDataSource = IOUtils.readObject(in);
        this.batchDataTarget = IOUtils.readObject(in);
        this.mutabilityPeriod = IOUtils.readString(in);
        this.batchFeedInterval = IOUtils.readString(in);
        this.batchFeedSize = IOUtils.readInt(in);
        this.evictionBuffer = IOUtils.readString(in);
        this.evictionPollingInterval = IOUtils.readString(in);
        this.batchIndexSpaceName = IOUtils.readString(in);
        // Entries are put into the map that already exists, without clearing it. On an instance
        // from the no-arg constructor that map starts empty, and LinkedHashMap keeps the write
        // order. Two policies with the same column name collapse to the later one.
        int size = IOUtils.readInt(in);
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                BatchIndexPolicy indexPolicy = IOUtils.readObject(in);
                this.batchIndexPolicies.put(indexPolicy.getColumnName(), indexPolicy);
            }
        }
    }

    /**
     * Holds the same defaults as the policy's fields, so a policy built without optional setters
     * matches one from the no-arg constructor.
     */
    public static class Builder {
        private String typeName;
        private String timeColumn;
        private String timeFormat;
        private String speedPeriod;
        private BatchDataSource batchDataSource;
        private BatchDataTarget batchDataTarget;
        private String mutabilityPeriod = DEFAULT_MUTABILITY_PERIOD;
        private String batchFeedInterval = DEFAULT_BATCH_FEED_INTERVAL;
        private int batchFeedSize = DEFAULT_BATCH_FEED_SIZE;
        private String evictionBuffer = DEFAULT_EVICTION_BUFFER;
        private String evictionPollingInterval = DEFAULT_EVICTION_POLLING_INTERVAL;
        private String batchIndexSpaceName;
        private Map<String, BatchIndexPolicy> batchIndexPolicies = new LinkedHashMap<>();

        /**
         * Only typeName, timeColumn, speedPeriod and batchDataSource are required. timeFormat and
         * batchDataTarget may stay null, and the duration strings are not parsed or checked here.
         */
        public DataLifecyclePolicy build() {
            assertRequired(this.typeName, "typeName");
            assertRequired(this.timeColumn, "timeColumn");
            assertRequired(this.speedPeriod, "speedPeriod");
            assertRequired(this.batchDataSource, "batchDataSource");
            // A batch index needs a space to live in, so any index policy requires a space name.
            // Only null is rejected, so an empty name passes.
            if (!batchIndexPolicies.isEmpty() && batchIndexSpaceName == null)
                throw new IllegalArgumentException("Please configure batchIndexSpaceName property, it is required while having batchIndexPolicies in configuration");
            return new DataLifecyclePolicy(this);
        }

        /**
         * Overload for non-String values, which rejects only null. String arguments bind to the
         * more specific String overload below.
         */
        private void assertRequired(Object val, String name) {
            if (val == null)
                throw missing(name);
        }

        /**
         * Strings must be non-empty, so an empty typeName counts as missing.
         */
        private void assertRequired(String val, String name) {
            if (val == null || val.isEmpty())
                throw missing(name);
        }

        private IllegalArgumentException missing(String name) {
            // The type name is added when known. For example, typeName "Trade" with no speedPeriod
            // gives "Builder 'Trade' is missing required field 'speedPeriod'". getSimpleName() of
            // this nested class is "Builder".
            String suffix = this.typeName == null || this.typeName.isEmpty() ? "" : " '" + this.typeName + "'";
            return new IllegalArgumentException(getClass().getSimpleName() + suffix + " is missing required field '" + name + "'");
        }

        /**
         * The type to which the policy applies.
         *
         * @param typeName the type name
         * @return this instance
         */
        public Builder typeName(String typeName) {
            this.typeName = typeName;
            return this;
        }

        /**
         * The date-time column in the type for placing data on the timeline.
         *
         * @param timeColumn the time column name
         * @return this instance
         */
        public Builder timeColumn(String timeColumn) {
            this.timeColumn = timeColumn;
            return this;
        }

        /**
         * The date-time format in the timestamp column.
         * Format must comply to Java's {@link java.time.format.DateTimeFormatter#ofPattern(String)} definition.
         *
         * @param timeFormat the time format for parsing the timeColumn
         * @return this instance
         * @see java.time.format.DateTimeFormatter#ofPattern(String)
         */
        public Builder timeFormat(String timeFormat) {
            this.timeFormat = timeFormat;
            return this;
        }

        /**
         * How long, counted from the current time, to store data in the speed tier.
         *
         * @param speedPeriod the period interval (ISO-8601 format, or %-of-total)
         * @return this instance
         * @see Duration#parse(CharSequence)
         */
        public Builder speedPeriod(String speedPeriod) {
            this.speedPeriod = speedPeriod;
            return this;
        }

        /**
         * Information about the analytics data source.
         *
         * @param batchDataSource the archive data source
         * @return this instance
         */
        public Builder batchDataSource(BatchDataSource batchDataSource) {
            this.batchDataSource = batchDataSource;
            return this;
        }

        /**
         * Information about the analytics data target.
         *
         * @param batchDataTarget the archive data target
         * @return this instance
         */
        public Builder batchDataTarget(BatchDataTarget batchDataTarget) {
            this.batchDataTarget = batchDataTarget;
            return this;
        }

        /**
         * Percent of Data Speed Period will be used as Mutability Period.
         *
         * @param mutabilityPeriod the mutability period value
         * @return this instance
         */
        public Builder mutabilityPeriod(String mutabilityPeriod) {
            this.mutabilityPeriod = mutabilityPeriod;
            return this;
        }

        /**
         * An ETL operation will be scheduled to run this often.
         *
         * @param batchFeedInterval the feed interval (ISO-8601 format)
         * @return this instance
         * @see Duration#parse(CharSequence)
         */
        public Builder batchFeedInterval(String batchFeedInterval) {
            this.batchFeedInterval = batchFeedInterval;
            return this;
        }

        /**
         * The max number of objects that are transferred in a single ETL operation.
         *
         * @param batchFeedSize the batch feed size
         * @return this instance
         */
        public Builder batchFeedSize(int batchFeedSize) {
            this.batchFeedSize = batchFeedSize;
            return this;
        }

        /**
         * Buffer that the archive-away process will keep with respect to timing.
         *
         * @param evictionBuffer the eviction buffer (ISO-8601 format, or %-of-total)
         * @return this instance
         * @see Duration#parse(CharSequence)
         */
        public Builder evictionBuffer(String evictionBuffer) {
            this.evictionBuffer = evictionBuffer;
            return this;
        }

        /**
         * Schedule to verify if there is data migrated that can be evicted from using space.
         *
         * @param evictionPollingInterval the eviction polling interval (ISO-8601 format)
         * @return this instance
         * @see Duration#parse(CharSequence)
         */
        public Builder evictionPollingInterval(String evictionPollingInterval) {
            this.evictionPollingInterval = evictionPollingInterval;
            return this;
        }

        /**
         * Adds a batch index policy, keyed by its column name.
         *
         * @param policy the policy
         * @return this instance
         * @see DataLifecyclePolicy#getBatchIndexPolicies()
         */
        public Builder addBatchIndexPolicy(BatchIndexPolicy policy) {
            // Keyed by column name, so a second policy for the same column replaces the first but
            // keeps its original position in the LinkedHashMap.
            this.batchIndexPolicies.put(policy.getColumnName(), policy);
            return this;
        }

        /**
         * Adds each of the given batch index policies.
         *
         * @param policies the batch index policies
         * @return this instance
         * @see DataLifecyclePolicy#getBatchIndexPolicies()
         */
        public Builder batchIndexPolicies(Collection<BatchIndexPolicy> policies) {
            // Adds to the policies already present and does not replace them. A null collection
            // throws NullPointerException.
            for (BatchIndexPolicy policy : policies)
                addBatchIndexPolicy(policy);
            return this;
        }

        /**
         * Name of the batch index space configured for the external archiver application.
         *
         * @param batchIndexSpaceName the batch index name
         * @return this instance
         */
        public Builder batchIndexSpaceName(String batchIndexSpaceName) {
            this.batchIndexSpaceName = batchIndexSpaceName;
            return this;
        }
    }

}
