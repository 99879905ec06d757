package com.mileren.analytics_xtreme;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The lifecycle policies of the space's types, keyed by type name, and how AnalyticsXtreme runs.
 * It crosses remoting and travels in JDBC connection properties; the report listener stays in the
 * process that set it.
 */
public class AnalyticsXtremeConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, DataLifecyclePolicy> policies;
    private final boolean verbose;
    private final boolean coldStart;
    private final transient Consumer<QueryExecutionReport> listener;

    private AnalyticsXtremeConfiguration(Builder builder) {
        this.policies = Collections.unmodifiableMap(new LinkedHashMap<>(builder.policies));
        this.verbose = builder.verbose;
        this.coldStart = builder.coldStart;
        this.listener = builder.listener;
    }

    public Map<String, DataLifecyclePolicy> getPolicies() {
        return policies;
    }

    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Whether the feed ignores the confirmed timestamp it kept and starts from the oldest entry.
     */
    public boolean isColdStart() {
        return coldStart;
    }

    /**
     * Called with the report of each query; null when none was set.
     */
    public Consumer<QueryExecutionReport> getListener() {
        return listener;
    }

    public static class Builder {
        private final Map<String, DataLifecyclePolicy> policies = new LinkedHashMap<>();
        private boolean verbose;
        private boolean coldStart;
        private Consumer<QueryExecutionReport> listener;

        public AnalyticsXtremeConfiguration build() {
            return new AnalyticsXtremeConfiguration(this);
        }

        /**
         * A later policy for the same type replaces the earlier one.
         */
        public Builder policies(Collection<DataLifecyclePolicy> policies) {
            policies.forEach(policy -> this.policies.put(policy.getTypeName(), policy));
            return this;
        }

        public Builder verbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public Builder coldStart(boolean coldStart) {
            this.coldStart = coldStart;
            return this;
        }

        public Builder listener(Consumer<QueryExecutionReport> listener) {
            this.listener = listener;
            return this;
        }
    }
}
