/*
 * Records the query text one layer received and when it started and finished there. A Builder
 * fills these values and build() moves them into final fields. The duration is not stored; it is
 * derived on each call from the two times, so both must be set before getDuration or toString is
 * used.
 */
package com.mileren.analytics_xtreme;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * How a query ran on one layer: the query sent to it and when it started and finished.
 */
public class LayerQueryExecutionReport {

    private final String query;
    private final LocalDateTime startTime;
    private final LocalDateTime finishTime;

    private LayerQueryExecutionReport(Builder builder) {
        this.query = builder.query;
        this.startTime = builder.startTime;
        this.finishTime = builder.finishTime;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getFinishTime() {
        return finishTime;
    }

    /**
     * Duration.between throws NullPointerException if either time was never set. A finish earlier
     * than the start gives a negative result: start 10:00:05 and finish 10:00:02 yield PT-3S.
     */
    public Duration getDuration() {
        return Duration.between(startTime, finishTime);
    }

    @Override
    public String toString() {
        // Shows only the query and the derived duration, so it fails in the same way as
        // getDuration when a time is missing.
        return "{query=" + query + ", duration=" + getDuration() + "}";
    }

    public static class Builder {
        private String query;
        private LocalDateTime startTime;
        private LocalDateTime finishTime;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder startTime(LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setFinishTime(LocalDateTime finishTime) {
            this.finishTime = finishTime;
            return this;
        }

        public LayerQueryExecutionReport build() {
            return new LayerQueryExecutionReport(this);
        }
    }
}
