/*
 * Runs Spark SQL over batch tables. Before each query it registers every configured table as a
 * temp view, loaded with the configured format, schema and per-table options. It then runs the SQL
 * and either collects all rows as Object arrays or hands them to a consumer one partition at a
 * time. When the calling thread already has a Spark task context, the work moves to a lazily
 * created cached thread pool while the caller blocks on the result. The session wrapper and the
 * pool are created at most once per instance under one lock and released by close.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.StructType;
import org.insightedge.spark.SparkSessionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkBatchDataSource implements BatchDataSource, Externalizable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(SparkBatchDataSource.class.getName());

    /**
     * Asked once for a session wrapper via getOrCreate, and serialized so that a deserialized copy
     * can open its own session.
     */
    private SparkSessionProvider sparkSessionProvider;
    private String format;
    /**
     * Looked up per table name when views are registered; a table with no entry gets no options.
     */
    private Map<String, Map<String, String>> tableNameToOptions = new HashMap<>();
    /**
     * Must be set before querying, because queryImpl iterates it directly. A null schema value
     * makes the reader run without an explicit schema.
     */
    private Map<String, StructType> tableNameToSchema;

    /**
     * Guards lazy creation of both the session wrapper and the executor. It is transient, but it
     * is non-null after deserialization because Externalizable goes through the public no-arg
     * constructor, which runs the field initializers.
     */
    private final transient Object lock = new Object();
    /**
     * Volatile so that the unlocked first check in the double-checked getters sees a fully
     * published value.
     */
    private transient volatile SparkSessionProvider.Wrapper sparkSessionWrapper;
    private transient volatile ExecutorService executorService;

    /**
     * Required by Externalizable; readExternal fills every serialized field afterwards.
     */
    public SparkBatchDataSource() {
    }

    /**
     * Stores the builder's references as-is, so the maps are shared with the builder rather than
     * copied.
     */
    protected SparkBatchDataSource(Builder builder) {
        this.sparkSessionProvider = builder.sparkSessionProvider;
        this.format = builder.format;
        this.tableNameToOptions = builder.tableNameToOptions;
        this.tableNameToSchema = builder.tableNameToSchema;
    }

    public Map<String, StructType> getTableNameToSchema(){
        return tableNameToSchema;
    }

    public String getFormat(){
        return format;
    }

    public Map<String, Map<String, String>> getTableNameToOptions() {
        return tableNameToOptions;
    }

    public SparkSessionProvider getSparkSessionProvider() {
        return sparkSessionProvider;
    }

    @Override
    public Collection<Object[]> query(String query, String tableName) {

        if(sparkSessionProvider.hasSparkTaskContext()) {
            if(logger.isDebugEnabled()) {
                logger.debug("Current thread has spark task context, spawning a new thread to execute query via spark");
            }
            Future<Collection<Object[]>> future = getExecutorService().submit(() -> queryImpl(query));
            try {
                return future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that future.get cleared, so callers up the stack can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new SpaceRuntimeException("Query execution was interrupted", e);
            } catch (ExecutionException e) {
                // Unwraps the ExecutionException so that the wrapped exception carries the query's
                // own failure as its cause.
                throw new SpaceRuntimeException("Query execution failed", e.getCause());
            }
        }

        return queryImpl(query);
    }

    @Override
    public Collection<Object[]> joinQuery(String sql) {
        // A null table name is harmless because query does not use it.
        return query(sql, null);
    }

    @Override
    public void query(String query, String tableName, Consumer<Iterator<Object[]>> forEachRow) {
        if(sparkSessionProvider.hasSparkTaskContext()) {
            if(logger.isDebugEnabled()) {
                logger.debug("Current thread has spark task context, spawning a new thread to execute query via spark");
            }
            Future<?> future = getExecutorService().submit(() -> queryImpl(query, forEachRow));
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

    /**
     * Replaces any existing view of the same name on each call, so the SQL can reference any table
     * in tableNameToSchema by its key.
     */
    private Collection<Object[]> queryImpl(String query) {
        SparkSession sparkSession = getSparkSession();
        tableNameToSchema.forEach((tableName, schema) ->{
            DataFrameReader dataFrameReader = sparkSession.read();
            if(format != null) {
                dataFrameReader.format(format);
            }
            if(schema != null) {
                dataFrameReader.schema(schema);
            }
            // A table with options {path=p} gets path=p. A table missing from the map gets an
            // empty map, which adds nothing to the reader.
            dataFrameReader.options(tableNameToOptions.getOrDefault(tableName, Collections.emptyMap()));
            Dataset<Row> tableDataFrame = dataFrameReader.load();
            tableDataFrame.createOrReplaceTempView(tableName);
        });

        Dataset<Row> dataFrame = sparkSession.sqlContext().sql(query);
        // collectAsList brings the whole result set to the calling JVM before it is converted row
        // by row.
        return dataFrame.collectAsList().stream()
                .map(SparkBatchDataSource::convertRowToArray).collect(Collectors.toList());
    }

    private void queryImpl(String query, Consumer<Iterator<Object[]>> forEachRow) {
        SparkSession sparkSession = getSparkSession();
        tableNameToSchema.forEach((tableName, schema) ->{
            DataFrameReader dataFrameReader = sparkSession.read();
            if(format != null) {
                dataFrameReader.format(format);
            }
            if(schema != null) {
                dataFrameReader.schema(schema);
            }
            dataFrameReader.options(tableNameToOptions.getOrDefault(tableName, Collections.emptyMap()));
            Dataset<Row> tableDataFrame = dataFrameReader.load();
            tableDataFrame.createOrReplaceTempView(tableName);
        });

        Dataset<Row> dataFrame = sparkSession.sqlContext().sql(query);

        // The consumer is captured in the function Spark ships for each partition. It is called
        // once per partition with an iterator of converted rows, and it runs wherever Spark
        // executes those partition tasks.
        dataFrame.toJavaRDD()
                .map(SparkBatchDataSource::convertRowToArray)
                .foreachPartition(forEachRow::accept);
    }

    /**
     * Lazy double-checked init of a cached pool, at most once per instance.
     */
    protected ExecutorService getExecutorService() {
        // Double-checked creation under lock, so concurrent first calls create a single pool.
        if(executorService == null) {
            synchronized (lock) {
                if(executorService == null) {
                    executorService = Executors.newCachedThreadPool(new GSThreadFactory());
                }
            }
        }
        return executorService;
    }

    /**
     * The wrapper is obtained once. Each call then asks it for the session through get.
     */
    private SparkSession getSparkSession(){
        if(sparkSessionWrapper == null){
            synchronized (lock){
                if(sparkSessionWrapper == null){
                    sparkSessionWrapper=sparkSessionProvider.getOrCreate();
                }
            }
        }
        return sparkSessionWrapper.get();
    }

    /**
     * Copies values by position, so the array order matches the query's select list.
     */
    private static Object[] convertRowToArray(Row row) {
        int size = row.size();
        Object[] res = new Object[size];

        for (int i = 0; i < size; i++) {
            res[i] = row.get(i);
        }

        return res;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal exactly. The lock, wrapper and executor are not
        // written.
        IOUtils.writeString(out, format);
        IOUtils.writeObject(out, tableNameToSchema);
        IOUtils.writeObject(out, tableNameToOptions);
        IOUtils.writeObject(out, sparkSessionProvider);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in the same order as writeExternal. The transient session and pool stay null until
        // first use.
        format = IOUtils.readString(in);
        tableNameToSchema = IOUtils.readObject(in);
        tableNameToOptions = IOUtils.readObject(in);
        sparkSessionProvider = IOUtils.readObject(in);
    }

    @Override
    public void close() throws IOException {
        // Either resource is still null if no query ever ran. shutdown stops the pool from taking
        // new tasks but lets running queries finish.
        if(sparkSessionWrapper != null) {
            sparkSessionWrapper.close();
        }
        if(executorService != null) {
            executorService.shutdown();
        }
    }

    /**
     * Fields left unset stay null, except tableNameToOptions, which starts as an empty map.
     */
    public static class Builder {

        private SparkSessionProvider sparkSessionProvider;
        private String format;
        private Map<String, Map<String, String>> tableNameToOptions = new HashMap<>();
        private Map<String, StructType> tableNameToSchema;

        public SparkBatchDataSource build() {
            return new SparkBatchDataSource(this);
        }

        public Builder sparkSessionProvider(SparkSessionProvider sparkSessionProvider){
            this.sparkSessionProvider = sparkSessionProvider;
            return this;
        }

        public Builder format(String format){
            this.format = format;
            return this;
        }

        public Builder tableNameToOptions(Map<String, Map<String, String>> tableNameToOptions){
            this.tableNameToOptions = tableNameToOptions;
            return this;
        }

        public Builder tableNameToSchema(Map<String, StructType> tableNameToSchema){
            this.tableNameToSchema = tableNameToSchema;
            return this;
        }

    }
}
