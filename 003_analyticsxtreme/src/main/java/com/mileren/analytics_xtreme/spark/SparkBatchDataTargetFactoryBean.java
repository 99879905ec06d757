/*
 * A Spring FactoryBean that builds one SparkBatchDataTarget from the settings the base class
 * collected. The build happens on the first getObject, and that cached instance is returned on
 * every later call.
 */
package com.mileren.analytics_xtreme.spark;

import org.springframework.beans.factory.FactoryBean;

public class SparkBatchDataTargetFactoryBean extends SparkBatchBaseDataTargetFactoryBean implements FactoryBean<SparkBatchDataTarget> {

    private SparkBatchDataTarget instance;

    public SparkBatchDataTargetFactoryBean() {
        // Passes a fresh builder up, so every inherited setter writes into the builder that
        // getObject builds from.
        super(new SparkBatchDataTarget.Builder());
    }


    @Override
    public SparkBatchDataTarget getObject() throws Exception {

        if (instance == null) {
            instance = builder.build();
        }
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return SparkBatchDataTarget.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

}
