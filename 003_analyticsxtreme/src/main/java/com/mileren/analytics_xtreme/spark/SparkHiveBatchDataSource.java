/*
 * Runs SQL text through a Spark session taken from the configured provider and turns each result
 * row into an Object array. Results are either collected into a list or streamed to a consumer one
 * partition at a time. When the provider reports a Spark task context on the calling thread, the
 * query runs on a pooled worker thread while the caller blocks for the result. The session wrapper
 * and the executor are created lazily under one shared lock and released by close. Only the
 * provider is serialized, so both are rebuilt on first use after deserialization.
 */
package com.mileren.analytics_xtreme.spark;

import com.mileren.SpaceRuntimeException;
import com.mileren.analytics_xtreme.spi.BatchDataSource;
import com.mileren.internal.io.IOUtils;
import com.mileren.internal.utils.concurrent.GSThreadFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.insightedge.spark.SparkSessionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkHiveBatchDataSource implements BatchDataSource, Externalizable {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(SparkHiveBatchDataSource.class.getName());

    /**
     * Guards the lazy creation of both the executor and the session wrapper. It is transient
     * because the public no-arg constructor, which Externalizable deserialization runs, creates it
     * again.
     */
    private final transient Object lock = new Object();

    private SparkSessionProvider sparkSessionProvider;

    /**
     * Volatile so the unsynchronized first null check in getSparkSession sees a fully published
     * wrapper.
     */
    private transient volatile SparkSessionProvider.Wrapper sparkSessionWrapper;

    private transient volatile ExecutorService executorService;

    public SparkHiveBatchDataSource() {
    }

    protected SparkHiveBatchDataSource(Builder builder) {
        this.sparkSessionProvider = builder.sparkSessionProvider;
    }

    /**
     * Copies values by column position: a three-column row gives a three-element array in column
     * order, and a zero-column row gives an empty array.
     */
    private static Object[] convertRowToArray(Row row) {
        int size = row.size();
        Object[] res = new Object[size];
        for (int i = 0; i < size; i++) {
            res[i] = row.get(i);
        }
        return res;
    }

    public SparkSessionProvider getSparkSessionProvider() {
        return sparkSessionProvider;
    }

    @Override
    public Collection<Object[]> query(String query, String tableName) {
        // Inside a task context the query is handed to another thread, and this thread waits on
        // the Future.
        if (sparkSessionProvider.hasSparkTaskContext()) {
            if(logger.isDebugEnabled()) {
                logger.debug("Current thread has spark task context, spawning a new thread to execute query via spark");
            }
            Future<Collection<Object[]>> future = getExecutorService().submit(() -> queryImpl(query));
            try {
                return future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that future.get cleared, so callers further up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new SpaceRuntimeException("Query execution was interrupted", e);
            } catch (ExecutionException e) {
                // Unwraps the ExecutionException so the query's own failure becomes the cause.
                throw new SpaceRuntimeException("Query execution failed", e.getCause());
            }
        }

        return queryImpl(query);
    }

    @Override
    public void query(String query, String tableName, Consumer<Iterator<Object[]>> forEachRow) {
        if (sparkSessionProvider.hasSparkTaskContext()) {
            if(logger.isDebugEnabled()) {
                logger.debug("Current thread has spark task context, spawning a new thread to execute query via spark");
            }
            // Same hand-off as the collecting overload, but the consumer is driven from the worker
            // thread.
            Future<?> future = getExecutorService().submit(() -> {queryImpl(query, forEachRow);});
            try {
                future.get();
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SpaceRuntimeException("Query execution was interrupted", e);
            } catch (ExecutionException e) {
                throw new SpaceRuntimeException("Query execution failed", e.getCause());
            }
        }

        queryImpl(query, forEachRow);
    }

    private void queryImpl(String query, Consumer<Iterator<Object[]>> forEachRow){
        SparkSession sparkSession = getSparkSession();
        sparkSession.sparkContext().conf().set("spark.sql.session.timeZone", "UTC");
        Dataset<Row> dataFrame = sparkSession.sql(query);
        // Rows are converted per partition, and the consumer gets one iterator per partition
        // rather than the whole result. Because forEachRow is captured in the Spark closure, it
        // must be serializable for Spark to ship it.
        dataFrame.toJavaRDD().map(SparkHiveBatchDataSource::convertRowToArray).foreachPartition(forEachRow::accept);
    }

    @Override
    public Collection<Object[]> joinQuery(String sql) {
        // Delegates with a null table name, so it takes the same thread hand-off path as query.
        return query(sql, null);
    }

    private Collection<Object[]> queryImpl(String query) {
        SparkSession sparkSession = getSparkSession();
        sparkSession.sparkContext().conf().set("spark.sql.session.timeZone", "UTC");
        Dataset<Row> dataFrame = sparkSession.sql(query);
        // collectAsList brings every row to the driver before conversion, so memory grows with the
        // result size. An empty result yields an empty list.
        return dataFrame.collectAsList().stream().map(SparkHiveBatchDataSource::convertRowToArray).collect(Collectors.toList());
    }

    /**
     * Double-checked creation. The cached pool starts threads on demand and reuses idle ones.
     */
    private ExecutorService getExecutorService() {
        if (executorService == null) {
            synchronized (lock) {
                if (executorService == null) {
                    executorService = Executors.newCachedThreadPool(new GSThreadFactory());
                }
            }
        }
        return executorService;
    }

    /**
     * The wrapper is obtained from the provider once per instance and reused. Each call returns
     * the session it currently wraps.
     */
    private SparkSession getSparkSession() {
        if (sparkSessionWrapper == null) {
            synchronized (lock) {
                if (sparkSessionWrapper == null) {
                    sparkSessionWrapper = sparkSessionProvider.getOrCreate();
                }
            }
        }
        return sparkSessionWrapper.get();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Only the provider is written. The wrapper and executor are transient and are recreated
        // lazily after readExternal.
        IOUtils.writeObject(out,sparkSessionProvider);

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        sparkSessionProvider = IOUtils.readObject(in);
    }

    /**
     * Each resource is released only if it was created. shutdown lets already submitted queries
     * finish.
     */
    @Override
    public void close() throws IOException {
        if(sparkSessionWrapper != null){
            sparkSessionWrapper.close();
        }
        if(executorService != null){
            executorService.shutdown();
        }
    }

    /**
     * Each build call makes a new data source that shares the same provider reference.
     */
    public static class Builder {

        private SparkSessionProvider sparkSessionProvider;

        public SparkHiveBatchDataSource build() {
            return new SparkHiveBatchDataSource(this);
        }

        public Builder sparkSessionProvider(SparkSessionProvider sparkSessionProvider) {
            this.sparkSessionProvider = sparkSessionProvider;
            return this;
        }
    }

}
