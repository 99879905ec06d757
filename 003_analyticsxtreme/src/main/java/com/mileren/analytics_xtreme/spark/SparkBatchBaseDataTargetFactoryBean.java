/*
 * Collects Spark write settings for a SparkBatchDataTarget through bean-style setters. Each setter
 * forwards its value directly into the one builder that the subclass supplies, so properties set
 * in any order accumulate there until the subclass builds the target.
 */
package com.mileren.analytics_xtreme.spark;

import java.util.Map;

import org.insightedge.spark.SparkSessionProvider;

public abstract class SparkBatchBaseDataTargetFactoryBean {

    /**
     * Supplied by the subclass constructor and shared by every setter; calling a setter again
     * overwrites the earlier value in this builder.
     */
    protected final SparkBatchDataTarget.Builder builder;

    protected SparkBatchBaseDataTargetFactoryBean(SparkBatchDataTarget.Builder builder) {
        this.builder = builder;
    }

    public void setSparkSessionProvider(SparkSessionProvider sparkSessionProvider){
        this.builder.sparkSessionProvider(sparkSessionProvider);
    }

    public void setFormat(String format){
        this.builder.format(format);
    }

    public void setMode(String mode){
        this.builder.mode(mode);
    }

    public void setNumBuckets(Integer numBuckets){
        this.builder.numBuckets(numBuckets);
    }

    public void setBucketColumn(String bucketColumn) {
        this.builder.bucketColumn(bucketColumn);
    }

    public void setPartitionColumns(String[] partitionColumns) {
        this.builder.partitionColumns(partitionColumns);
    }

    public void setOptions(Map<String, String> options){
        this.builder.options(options);
    }
}
