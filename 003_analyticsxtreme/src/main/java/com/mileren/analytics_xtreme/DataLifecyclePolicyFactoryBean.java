/*
 * Spring factory bean that turns bean properties into a DataLifecyclePolicy. Each setter forwards
 * its value to one shared DataLifecyclePolicy.Builder, and properties never set keep the builder's
 * defaults. The first getObject call builds the policy and caches it. Validation runs only at
 * build time, so setters can be called in any order.
 */
package com.mileren.analytics_xtreme;

import com.mileren.analytics_xtreme.batch_index.BatchIndexPolicy;
import com.mileren.analytics_xtreme.spi.BatchDataSource;
import com.mileren.analytics_xtreme.spi.BatchDataTarget;

import java.util.Collection;

import org.springframework.beans.factory.FactoryBean;

public class DataLifecyclePolicyFactoryBean implements FactoryBean<DataLifecyclePolicy> {
    private final DataLifecyclePolicy.Builder builder = new DataLifecyclePolicy.Builder();
    private DataLifecyclePolicy instance;

    @Override
    public DataLifecyclePolicy getObject() throws Exception {
        // build throws IllegalArgumentException if typeName, timeColumn or speedPeriod is null or
        // empty, if batchDataSource is null, or if index policies exist without
        // batchIndexSpaceName. A failed build leaves instance null, so the next call retries.
        if (this.instance == null)
            this.instance = this.builder.build();
        return this.instance;
    }

    @Override
    public Class<?> getObjectType() {
        return DataLifecyclePolicy.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public void setTypeName(String typeName) {
        this.builder.typeName(typeName);
    }

    public void setTimeColumn(String timeColumn) {
        this.builder.timeColumn(timeColumn);
    }

    public void setTimeFormat(String timeFormat) {
        this.builder.timeFormat(timeFormat);
    }

    public void setSpeedPeriod(String speedPeriod) {
        this.builder.speedPeriod(speedPeriod);
    }

    public void setBatchDataSource(BatchDataSource batchDataSource) {
        this.builder.batchDataSource(batchDataSource);
    }

    public void setBatchDataTarget(BatchDataTarget batchDataTarget) {
        this.builder.batchDataTarget(batchDataTarget);
    }

    public void setMutabilityPeriod(String mutabilityPeriod) {
        this.builder.mutabilityPeriod(mutabilityPeriod);
    }

    public void setBatchFeedInterval(String batchFeedInterval) {
        this.builder.batchFeedInterval(batchFeedInterval);
    }

    /**
     * Left unset, the builder keeps its default of 1_000.
     */
    public void setBatchFeedSize(int batchFeedSize) {
        this.builder.batchFeedSize(batchFeedSize);
    }

    public void setEvictionBuffer(String evictionBuffer) {
        this.builder.evictionBuffer(evictionBuffer);
    }

    public void setEvictionPollingInterval(String evictionPollingInterval) {
        this.builder.evictionPollingInterval(evictionPollingInterval);
    }

    /**
     * Required as soon as any batch index policy is set; otherwise it may stay null.
     */
    public void setBatchIndexSpaceName(String batchIndexSpaceName) {
        this.builder.batchIndexSpaceName(batchIndexSpaceName);
    }

    /**
     * Each policy is keyed by its column name in insertion order, so a later policy with the same
     * column replaces an earlier one. A null collection throws NullPointerException when iterated.
     */
    public void setBatchIndexPolicies(Collection<BatchIndexPolicy> batchIndexPolicies) {
        this.builder.batchIndexPolicies(batchIndexPolicies);
    }
}
