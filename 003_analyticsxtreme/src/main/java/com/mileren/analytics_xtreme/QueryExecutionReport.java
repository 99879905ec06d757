/*
 * Gathers one query's SQL, its start and finish times, and, for each Layer it ran on, that layer's
 * LayerQueryExecutionReport. Builder.layerReport fills an EnumMap, and build() copies it, so
 * reusing the builder does not change a built report. The speed and batch getters read that map
 * and return null for a layer that was never added. The total duration comes only from the query's
 * own times, independent of the layer reports' times.
 */
package com.mileren.analytics_xtreme;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.EnumMap;
import java.util.Map;

/**
 * How a query ran: its SQL, when it started and finished, and the report of each layer it ran on.
 */
public class QueryExecutionReport {

    private final String sql;
    private final LocalDateTime startTime;
    private final LocalDateTime finishTime;
    /**
     * Holds at most one report per Layer.
     */
    private final Map<Layer, LayerQueryExecutionReport> layerReports;

    private QueryExecutionReport(Builder builder) {
        this.sql = builder.sql;
        this.startTime = builder.startTime;
        this.finishTime = builder.finishTime;
        // The static type is Map, so Java picks the Map overload of the EnumMap constructor. An
        // empty builder map is accepted only because its runtime class is EnumMap; with any other
        // empty map this overload would throw IllegalArgumentException.
        this.layerReports = new EnumMap<>(builder.layerReports);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSql() {
        return sql;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getFinishTime() {
        return finishTime;
    }

    /**
     * Throws NullPointerException if either time is unset. For example, start 12:00:00 and finish
     * 12:00:01.5 give PT1.5S.
     */
    public Duration getExecutionDuration() {
        return Duration.between(startTime, finishTime);
    }

    /**
     * Null when the query did not run on the space.
     */
    public LayerQueryExecutionReport getSpeedLayerReport() {
        return layerReports.get(Layer.SPEED);
    }

    /**
     * Null when the query did not run on the batch store.
     */
    public LayerQueryExecutionReport getBatchLayerReport() {
        return layerReports.get(Layer.BATCH);
    }

    @Override
    public String toString() {
        // Calls getExecutionDuration, so it also fails when a time is missing; a layer that did
        // not run prints as null.
        return "QueryExecutionReport{startTime=" + startTime + ", duration=" + getExecutionDuration() + ", speed="
                + getSpeedLayerReport() + ", batch=" + getBatchLayerReport() + "}";
    }

    public static class Builder {
        private String sql;
        private LocalDateTime startTime;
        private LocalDateTime finishTime;
        private final Map<Layer, LayerQueryExecutionReport> layerReports = new EnumMap<>(Layer.class);

        public Builder sql(String sql) {
            this.sql = sql;
            return this;
        }

        public Builder startTime(LocalDateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder finishTime(LocalDateTime finishTime) {
            this.finishTime = finishTime;
            return this;
        }

        /**
         * A second call for the same layer replaces the earlier report.
         */
        public Builder layerReport(Layer layer, LayerQueryExecutionReport report) {
            this.layerReports.put(layer, report);
            return this;
        }

        public QueryExecutionReport build() {
            return new QueryExecutionReport(this);
        }
    }
}
