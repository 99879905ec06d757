/*
 * Spring factory bean that takes the connection string through a setter and builds one
 * JdbcBatchDataSource on the first getObject call, then returns that same instance. The setter
 * must therefore run before the first getObject call.
 */
package com.mileren.analytics_xtreme.jdbc;

import org.springframework.beans.factory.FactoryBean;

public class JdbcBatchDataSourceFactoryBean implements FactoryBean<JdbcBatchDataSource>{

    private final JdbcBatchDataSource.Builder builder = new JdbcBatchDataSource.Builder();
    private JdbcBatchDataSource instance;

    @Override
    public JdbcBatchDataSource getObject() throws Exception {
        if (instance == null) {
           instance = builder.build();
        }
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return JdbcBatchDataSource.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public void setConnectionString(String connectionString) {
        this.builder.connectionString(connectionString);
    }
}
