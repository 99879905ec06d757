/*
 * Spring factory bean that feeds the connection string, lowercase flag and partition columns
 * through setters into a builder, and builds one JdbcBatchDataTarget on the first getObject call.
 * Later calls return that same instance, which isSingleton reports, so every setter must run
 * before the first getObject call.
 */
package com.mileren.analytics_xtreme.jdbc;

import org.springframework.beans.factory.FactoryBean;

public class JdbcBatchDataTargetFactoryBean implements FactoryBean<JdbcBatchDataTarget> {

    private final JdbcBatchDataTarget.Builder builder = new JdbcBatchDataTarget.Builder();
    private JdbcBatchDataTarget instance;

    @Override
    public JdbcBatchDataTarget getObject() throws Exception {
        if (instance == null) {
           instance = builder.build();
        }
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return JdbcBatchDataTarget.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public void setConnectionString(String connectionString) {
        this.builder.connectionString(connectionString);
    }

    public void setUseLowerCase(boolean useLowerCase) {
        this.builder.useLowerCase(useLowerCase);
    }

    public void setPartitionColumns(String[] partitionColumns){this.builder.partitionColumns(partitionColumns);}
}
