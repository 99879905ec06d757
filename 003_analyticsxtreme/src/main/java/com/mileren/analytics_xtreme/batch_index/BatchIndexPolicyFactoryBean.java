/*
 * Exposes a BatchIndexPolicy as a Spring factory bean: property setters feed one shared builder,
 * and the first getObject call builds the policy and caches it for every later call.
 */
package com.mileren.analytics_xtreme.batch_index;

import org.springframework.beans.factory.FactoryBean;

public class BatchIndexPolicyFactoryBean implements FactoryBean<BatchIndexPolicy> {
    private final BatchIndexPolicy.Builder builder = new BatchIndexPolicy.Builder();
    private BatchIndexPolicy instance;

    @Override
    public BatchIndexPolicy getObject() throws Exception {

        // Setters called after the first build no longer change the policy that is returned.
        if (instance == null) {
            instance = builder.build();
        }

        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return BatchIndexPolicy.class;
    }

    public void setColumnName(String columnName) {
        this.builder.columnName(columnName);
    }

    public void setPeriod(String period) {
        this.builder.period(period);
    }

    public void setGranularity(String granularity) {
        this.builder.granularity(granularity);
    }

    public void setOrdered(String ordered) {
        this.builder.ordered(ordered);
    }


}
