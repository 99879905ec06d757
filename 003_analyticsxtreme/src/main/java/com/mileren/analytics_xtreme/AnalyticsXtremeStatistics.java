/*
 * A snapshot of one partition's counters, built in two steps: a Builder collects the snapshot
 * time, named totals and per-type TypeStatistics, and build() copies the maps into read-only
 * LinkedHashMaps. Once built, later builder calls do not change the snapshot. TypeStatistics uses
 * the same builder-and-copy steps for one type's counters. Both classes are Serializable, so every
 * value put into the maps must be serializable too, or Java serialization of the snapshot fails.
 */
package com.mileren.analytics_xtreme;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of AnalyticsXtreme's counters in one partition: totals, and those of each type.
 */
public class AnalyticsXtremeStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not checked for null; it stays null when the builder never set it.
     */
    private final Instant snapshotTime;
    /**
     * Values are plain Objects, so each counter's type is whatever the code filling the builder
     * put in.
     */
    private final Map<String, Object> statistics;
    private final Map<String, TypeStatistics> typeStatistics;

    private AnalyticsXtremeStatistics(Builder builder) {
        this.snapshotTime = builder.snapshotTime;
        // Copying into a new LinkedHashMap keeps insertion order and separates the snapshot from
        // the builder's map, so reusing the builder after build() leaves this snapshot unchanged.
        this.statistics = Collections.unmodifiableMap(new LinkedHashMap<>(builder.statistics));
        this.typeStatistics = Collections.unmodifiableMap(new LinkedHashMap<>(builder.typeStatistics));
    }

    public Instant getSnapshotTime() {
        return snapshotTime;
    }

    public Map<String, Object> getStatistics() {
        return statistics;
    }

    public Map<String, TypeStatistics> getTypeStatistics() {
        return typeStatistics;
    }

    @Override
    public String toString() {
        // Per-type counters print under the key "types", each as its bare map through
        // TypeStatistics.toString.
        return "AnalyticsXtremeStatistics{snapshotTime=" + snapshotTime + ", statistics=" + statistics + ", types=" + typeStatistics + "}";
    }

    public static class Builder {
        private Instant snapshotTime;
        private final Map<String, Object> statistics = new LinkedHashMap<>();
        private final Map<String, TypeStatistics> typeStatistics = new LinkedHashMap<>();

        public Builder snapshotTime(Instant snapshotTime) {
            this.snapshotTime = snapshotTime;
            return this;
        }

        /**
         * A repeated name keeps the later value but its first position, as LinkedHashMap does when
         * a key is put again.
         */
        public Builder statistics(String name, Object value) {
            this.statistics.put(name, value);
            return this;
        }

        /**
         * One entry per type name; adding the same type again replaces its counters.
         */
        public Builder typeStatistics(String typeName, TypeStatistics statistics) {
            this.typeStatistics.put(typeName, statistics);
            return this;
        }

        public AnalyticsXtremeStatistics build() {
            return new AnalyticsXtremeStatistics(this);
        }
    }

    /**
     * The counters of one type.
     */
    public static class TypeStatistics implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<String, Object> statistics;

        private TypeStatistics(Builder builder) {
            // Same copy as the outer snapshot, so the type's counters are fixed at build time.
            this.statistics = Collections.unmodifiableMap(new LinkedHashMap<>(builder.statistics));
        }

        public Map<String, Object> getStatistics() {
            return statistics;
        }

        @Override
        public String toString() {
            return statistics.toString();
        }

        public static class Builder {
            private final Map<String, Object> statistics = new LinkedHashMap<>();

            public Builder statistics(String name, Object value) {
                this.statistics.put(name, value);
                return this;
            }

            public TypeStatistics build() {
                return new TypeStatistics(this);
            }
        }
    }
}
