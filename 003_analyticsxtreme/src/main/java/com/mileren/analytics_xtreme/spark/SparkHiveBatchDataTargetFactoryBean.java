/*
 * Spring factory bean that gives the base class a Hive target builder, builds one
 * SparkHiveBatchDataTarget on the first getObject call, and returns that cached instance
 * afterwards.
 */
package com.mileren.analytics_xtreme.spark;

import org.springframework.beans.factory.FactoryBean;

public class SparkHiveBatchDataTargetFactoryBean extends SparkBatchBaseDataTargetFactoryBean implements FactoryBean<SparkHiveBatchDataTarget> {

    private SparkHiveBatchDataTarget instance;

    public SparkHiveBatchDataTargetFactoryBean() {
        super(new SparkHiveBatchDataTarget.Builder());
    }

    @Override
    public SparkHiveBatchDataTarget getObject() throws Exception {
        if(instance == null){
            // The cast relies on builder being the SparkHiveBatchDataTarget.Builder passed to the
            // superclass, whose build returns this subtype.
            instance = (SparkHiveBatchDataTarget) builder.build();
        }
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return SparkHiveBatchDataTarget.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
