/*
 * Runs SQL over a single JDBC connection that is opened lazily from a connection string, and
 * returns rows as Object arrays in result-set column order. The two collection-returning queries
 * read every row into a list. The consumer variant instead hands the caller an iterator over the
 * live result set, which can be used only inside the callback. The shared row reader converts date
 * and time columns to UTC timestamps. Externalization carries only the connection string, so a
 * copy reconnects on first use; close releases whatever connection was opened.
 */
package com.mileren.analytics_xtreme.jdbc;

import com.mileren.analytics_xtreme.spi.BatchDataSource;
import com.mileren.internal.io.IOUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

public class JdbcBatchDataSource implements BatchDataSource, Externalizable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Column type names whose values are read as java.sql.Timestamp in UTC instead of through
     * getObject, so a DATE column also yields a Timestamp. Matching is exact and case-sensitive on
     * the driver's type name.
     */
    private static final Set<String> timeTypes = new HashSet<String>(Arrays.asList("TIMESTAMP", "TIME", "DATE"));

    private final transient Object connectionInitializerLock = new Object();

    private String connectionString;

    /**
     * Transient, so a deserialized copy starts with no connection and opens one on its first
     * query.
     */
    private transient Connection connection;

    /**
     * Externalizable needs this public no-argument constructor; readExternal then fills in the
     * connection string.
     */
    public JdbcBatchDataSource(){}

    protected JdbcBatchDataSource(Builder builder) {
        this.connectionString = builder.connectionString;
    }

    /**
     * Reads the current row without moving the cursor. JDBC columns are 1-based, so array slot i
     * holds column i + 1: for a three-column row, slots 0..2 hold columns 1..3.
     */
    private static Object[] processRow(ResultSet resultSet) throws SQLException {
        Object[] values = new Object[resultSet.getMetaData().getColumnCount()];
        for (int i = 0; i < values.length;i++){
            if (timeTypes.contains(resultSet.getMetaData().getColumnTypeName(i + 1))){
                values[i] = resultSet.getTimestamp(i + 1, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            }
            else{
                values[i] = resultSet.getObject(i + 1);
            }
        }
        return values;
    }

    public String getConnectionString() {
        return connectionString;
    }

    /**
     * Runs the SQL as given and returns every row held in a list.
     */
    @Override
    public Collection<Object[]> query(String sql, String collection) {
        return executeQuery(sql);
    }

    @Override
    public Collection<Object[]> joinQuery(String sql) {
        return executeQuery(sql);
    }

    /**
     * The try-with-resources closes the result set as soon as accept returns, so the consumer must
     * finish iterating inside the callback. Any failure, including one the consumer throws, is
     * rethrown wrapped in RuntimeException.
     */
    @Override
    public void query(String query, String collection, Consumer<Iterator<Object[]>> forEachRow) {
        try {
            initConnectionIfNeeded();
            try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(query)) {
                forEachRow.accept(new RowIterator(resultSet));
            }
        } catch (Exception e) {
            throw new RuntimeException("Query execution failed", e);
        }
    }

    /**
     * Reads the whole result set into memory before the statement and result set close; an empty
     * result gives an empty list, not null.
     */
    private Collection<Object[]> executeQuery(String sql) {
        try {
            initConnectionIfNeeded();
            try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
                List<Object[]> result = new ArrayList<>();
                while (resultSet.next()) {
                    result.add(processRow(resultSet));
                }
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException("Query execution failed", e);
        }
    }

    /**
     * Checks, locks, then checks again, so threads that both passed the first null test do not
     * each open a connection.
     */
    private void initConnectionIfNeeded() throws SQLException {
        if (connection == null) {
            synchronized (connectionInitializerLock){
                if (connection == null) {
                    connection = DriverManager.getConnection(connectionString);
                }
            }
        }
    }

    /**
     * Writes only the connection string; readExternal must read fields in the same order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtils.writeString(out, connectionString);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         connectionString = IOUtils.readString(in);
    }

    /**
     * Does nothing if no query ever ran; a driver error on close is rethrown as IOException.
     */
    @Override
    public void close() throws IOException {
        if (connection != null){
            try {
                connection.close();
            } catch (SQLException e) {
                throw new IOException("Failed to close " + this.getClass().getName(), e);
            }
        }
    }

    public static class Builder {
        private String connectionString;

        public JdbcBatchDataSource build() {
         return new JdbcBatchDataSource(this);
        }

        public Builder connectionString(String connectionString) {
            this.connectionString = connectionString;
            return this;
        }
    }

    /**
     * hasNext itself moves the cursor forward, so each next call must follow exactly one hasNext
     * call; calling hasNext twice in a row skips a row.
     */
    private class RowIterator implements Iterator<Object[]>{
        private ResultSet resultSet;

        RowIterator(ResultSet resultSet) {
            this.resultSet = resultSet;
        }

        /**
         * A database error is thrown, so the rows are not taken to have ended.
         */
        @Override
        public boolean hasNext() {
            try {
                return resultSet.next();
            } catch (SQLException e) {
                throw new RuntimeException("Query execution failed", e);
            }
        }

        /**
         * Reads the row the cursor is on without moving it; a database error is thrown.
         */
        @Override
        public Object[] next() {
            try {
                return processRow(resultSet);
            } catch (SQLException e) {
                throw new RuntimeException("Query execution failed", e);
            }
        }
    }
}
