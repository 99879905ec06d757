/*
 * Hive-table variant of the Spark batch target: its save step appends the writer's data to a named
 * existing table, and its Builder produces this subtype.
 */
package com.mileren.analytics_xtreme.spark;

import org.apache.spark.sql.DataFrameWriter;

public class SparkHiveBatchDataTarget extends SparkBatchDataTarget {

    private static final long serialVersionUID = 1L;

    public SparkHiveBatchDataTarget() {
    }

    protected SparkHiveBatchDataTarget(Builder builder) {
        super(builder);
    }

    @Override
    protected void save(DataFrameWriter writer, String tableName) {
        // insertInto matches columns by position, not by name, so the data's column order must
        // follow the table's.
        writer.insertInto(tableName);
    }

    public static class Builder extends SparkBatchDataTarget.Builder {

        @Override
        public SparkHiveBatchDataTarget build() {
            return new SparkHiveBatchDataTarget(this);
        }

    }

}
