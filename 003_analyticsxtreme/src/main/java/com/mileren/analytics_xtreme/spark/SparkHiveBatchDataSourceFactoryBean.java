/*
 * Exposes one SparkHiveBatchDataSource to Spring: the provider setter feeds a builder, and the
 * first getObject call builds the instance and caches it.
 */
package com.mileren.analytics_xtreme.spark;

import org.insightedge.spark.SparkSessionProvider;
import org.springframework.beans.factory.FactoryBean;

public class SparkHiveBatchDataSourceFactoryBean implements FactoryBean<SparkHiveBatchDataSource> {

    private final SparkHiveBatchDataSource.Builder builder = new SparkHiveBatchDataSource.Builder();

    private SparkHiveBatchDataSource instance;

    @Override
    public SparkHiveBatchDataSource getObject() throws Exception {
        // Setter calls made after the first getObject do not reach the cached instance.
        if(instance == null){
            instance = builder.build();
        }
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return SparkHiveBatchDataSource.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public SparkSessionProvider getSparkSessionProvider() {
        // Requires getObject to have run first, because instance starts out null.
        return instance.getSparkSessionProvider();
    }

    public void setSparkSessionProvider(SparkSessionProvider sparkSessionProvider) {
        builder.sparkSessionProvider(sparkSessionProvider);
    }

}
