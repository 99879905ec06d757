/*
 * A Spring FactoryBean that gathers SparkBatchDataSource settings through setters into one
 * builder. It builds the data source on the first getObject and returns that same instance
 * afterwards, and isSingleton tells the container that the result is cached. Setter calls made
 * after the first build reach only the builder, not the instance already created.
 */
package com.mileren.analytics_xtreme.spark;

import java.util.Map;

import org.apache.spark.sql.types.StructType;
import org.insightedge.spark.SparkSessionProvider;
import org.springframework.beans.factory.FactoryBean;

public class SparkBatchDataSourceFactoryBean implements FactoryBean<SparkBatchDataSource> {

    private final SparkBatchDataSource.Builder builder = new SparkBatchDataSource.Builder();
    /**
     * Null until the first getObject, then returned unchanged.
     */
    private SparkBatchDataSource instance;

    @Override
    public SparkBatchDataSource getObject() throws Exception {

        if(instance == null) {
            instance = builder.build();
        }
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return SparkBatchDataSource.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public void setFormat(String format){
        this.builder.format(format);
    }

    public void setTableNameToOptions(Map<String, Map<String, String>> tableNameToOptions){
        this.builder.tableNameToOptions(tableNameToOptions);
    }

    public void setTableNameToSchema(Map<String, StructType> tableNameToSchema){
        this.builder.tableNameToSchema(tableNameToSchema);
    }

    public void setSparkSessionProvider(SparkSessionProvider sparkSessionProvider){
        this.builder.sparkSessionProvider(sparkSessionProvider);
    }
}
