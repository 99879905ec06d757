/*
 * Holds the settings of a batch index on one column, namely a column name, two durations and an
 * ordered flag, and serializes them field by field through Externalizable. The nested Builder
 * takes every setting as text, checks that the required ones are present, parses the durations and
 * checks how they relate before it calls the full constructor.
 */
package com.mileren.analytics_xtreme.batch_index;

import com.mileren.internal.io.IOUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Duration;

/**
 * Settings for a batch index on one column.
 */
public class BatchIndexPolicy implements Externalizable {

    private String columnName;
    private Duration period;
    private Duration granularity;
    private boolean ordered;

    /**
     * Externalizable needs this public no-argument constructor; readExternal fills the fields
     * afterwards.
     */
    public BatchIndexPolicy() {
    }

    public BatchIndexPolicy(String columnName, Duration period, Duration granularity, boolean ordered) {
        this.columnName = columnName;
        this.period = period;
        this.granularity = granularity;
        this.ordered = ordered;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Duration getPeriod() {
        return period;
    }

    public void setPeriod(Duration period) {
        this.period = period;
    }

    public Duration getGranularity() {
        return granularity;
    }

    public void setGranularity(Duration granularity) {
        this.granularity = granularity;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    /**
     * Fields are written in a fixed order that readExternal reads back in the same order, so
     * adding a field means changing both methods together.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtils.writeString(out, columnName);
        IOUtils.writeObject(out, period);
        IOUtils.writeObject(out, granularity);
        out.writeBoolean(ordered);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        columnName = IOUtils.readString(in);
        period = IOUtils.readObject(in);
        granularity = IOUtils.readObject(in);
        ordered = in.readBoolean();
    }

    /**
     * Settings are kept as strings until build parses them; ordered stays "false" unless it is
     * set.
     */
    public static class Builder {

        private String columnName;
        private String period;
        private String granularity;
        private String ordered = "false";


        public BatchIndexPolicy build() {
            assertRequired(columnName, "columnName");
            assertRequired(period, "period");
            assertRequired(granularity, "granularity");

            // Durations use ISO-8601 text, so "PT1H" is one hour and "PT15M" is fifteen minutes;
            // any other format makes Duration.parse throw DateTimeParseException.
            Duration period = Duration.parse(this.period);
            Duration granularity = Duration.parse(this.granularity);

            // The period must be a whole number of granularity steps: PT1H (3,600,000 ms) over
            // PT15M (900,000 ms) passes, while PT7M (420,000 ms) leaves 240,000 and is rejected.
            if (period.toMillis() % granularity.toMillis() != 0) {
                throw new IllegalArgumentException(this.getClass().getSimpleName() + " period (" + this.period + ") in not divisible by granularity (" + this.granularity+")");
            }

            // A granularity under one whole minute, such as PT30S, has toMinutes of 0 and is
            // rejected.
            if (granularity.toMinutes() <= 0) {
                throw new IllegalArgumentException(this.getClass().getSimpleName() + " granularity (" + this.granularity + ") is less then the 1 minute");
            }

            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // text, "yes" included, becomes false.
            return new BatchIndexPolicy(columnName, period, granularity, Boolean.parseBoolean(ordered));
        }

        public Builder columnName(String columnName) {
            this.columnName = columnName;
            return this;
        }

        public Builder period(String period) {
            this.period = period;
            return this;
        }

        public Builder granularity(String granularity) {
            this.granularity = granularity;
            return this;
        }

        public Builder ordered(String ordered) {
            this.ordered = ordered;
            return this;
        }

        /**
         * Rejects null or empty values. Once a column name is set it appears in the message, so
         * the error for a missing columnName, which is checked first, names no column.
         */
        private void assertRequired(String val, String name) {
            String suffix = columnName != null && !columnName.isEmpty() ? " '"+columnName+"'" : "";
            if (val == null || val.isEmpty())
                throw new IllegalArgumentException(this.getClass().getSimpleName() + suffix +" is missing required field '" + name+"'");
        }
    }
}
