/*
 * Writes batches of space documents into database tables over one JDBC connection that is opened
 * lazily. For each table it reads the column list once, maps each column to a document property,
 * builds an INSERT with one placeholder per column and caches the result; feed then binds every
 * document to that statement. When partition columns are set, their values go into a PARTITION
 * clause ahead of the VALUES list. Batched execution is tried first; if the driver rejects it, the
 * target switches to row-by-row updates from then on.
 */
package com.mileren.analytics_xtreme.jdbc;

import com.mileren.analytics_xtreme.spi.BatchDataTarget;
import com.mileren.document.SpaceDocument;
import com.mileren.internal.io.IOUtils;
import com.mileren.metadata.SpaceTypeDescriptor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JdbcBatchDataTarget extends BatchDataTarget implements Externalizable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Cache of per-table INSERT metadata keyed by table name alone; the descriptor passed on the
     * first feed for a table is the one kept.
     */
    private final transient Map<String, TableInfo> typeToSql = new HashMap<>();
    private final transient Object connectionInitializerLock = new Object();
    private String connectionString;
    private transient boolean toLowerCase;
    /**
     * Starts true and is cleared the first time the driver throws SQLFeatureNotSupportedException
     * during batching; it is never set back to true.
     */
    private transient boolean supportsBatch = true;
    private transient Connection connection;

    /**
     * Externalizable needs this public no-argument constructor; readExternal fills the fields.
     */
    public JdbcBatchDataTarget() {
    }

    protected JdbcBatchDataTarget(Builder builder) {
        this.connectionString = builder.connectionString;
        this.toLowerCase = builder.useLowerCase;
        // partitionColumns is inherited; it is serialized with the connection string, the
        // lowercase flag is not.
        this.partitionColumns = builder.partitionColumns;
    }

    /**
     * Each call creates a new PreparedStatement from the cached SQL. Any failure, including
     * connecting or describing the table, is rethrown wrapped in RuntimeException.
     */
    @Override
    public void feed(Collection<SpaceDocument> entries, String tableName, SpaceTypeDescriptor typeDesc) {
        try {
            initConnectionIfNeeded();
            TableInfo tableInfo = getTableInfo(tableName, typeDesc);
            try (PreparedStatement statement = connection.prepareStatement(tableInfo.sql)){
                if (this.supportsBatch) {
                    executeBatch(entries, statement, tableInfo);
                } else {
                    executeSingle(entries, statement, tableInfo);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Query execution failed", e);
        }
    }

    /**
     * Collects the col_name value of each row the describe statement returns, in the order
     * returned, and passes that list to generateFieldMappingFromDBSchema. The capacity of twice
     * the fixed property count only sets the initial list size.
     */
    private List<String> getDBColumns(String tableName, SpaceTypeDescriptor typeDesc) throws SQLException {
        List<String> columns = new ArrayList<>(typeDesc.getNumOfFixedProperties() * 2);
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery("describe " + tableName)) {
            while (resultSet.next()){
                columns.add(resultSet.getString("col_name"));
            }
        }
        return generateFieldMappingFromDBSchema(columns);
    }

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
     * Binds and executes each document separately, so a failure partway through leaves the earlier
     * updates already executed on the connection.
     */
    private void executeSingle(Collection<SpaceDocument> entries, PreparedStatement statement, TableInfo tableInfo) throws SQLException {
        for (SpaceDocument entry : entries) {
            tableInfo.entryToStatement(entry, statement);
            statement.executeUpdate();
        }
    }

    /**
     * If the driver rejects batching, in either addBatch or executeBatch, the flag is cleared and
     * every document is bound again and run one at a time on the same statement.
     */
    private void executeBatch(Collection<SpaceDocument> entries, PreparedStatement statement, TableInfo tableInfo) throws SQLException {
        try {
            for (SpaceDocument entry : entries) {
                tableInfo.entryToStatement(entry, statement);
                statement.addBatch();
            }
            statement.executeBatch();
        }catch (SQLFeatureNotSupportedException e){
            this.supportsBatch = false;
            executeSingle(entries, statement, tableInfo);
        }
    }

    /**
     * Building a TableInfo queries the database, so this happens only on the first feed for each
     * table name.
     */
    private TableInfo getTableInfo(String tableName, SpaceTypeDescriptor typeDesc) throws SQLException {
        if (!typeToSql.containsKey(tableName))
            typeToSql.put(tableName, new TableInfo(tableName, typeDesc));

        return typeToSql.get(tableName);
    }

    /**
     * Does nothing if feed never ran; a driver error on close is rethrown as IOException.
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

    /**
     * Field order here must match readExternal: the connection string first, then the partition
     * columns.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtils.writeString(out, connectionString);
        IOUtils.writeStringArray(out, partitionColumns);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
         connectionString = IOUtils.readString(in);
         partitionColumns = IOUtils.readStringArray(in);
    }

    public static class Builder {
       private String connectionString;
       private boolean useLowerCase;
       private String[] partitionColumns;

        public JdbcBatchDataTarget build() {
         return new JdbcBatchDataTarget(this);
        }

        public Builder connectionString(String connectionString) {
            this.connectionString = connectionString;
            return this;
        }

        public Builder useLowerCase(boolean useLowerCase) {
           this.useLowerCase = useLowerCase;
           return this;
        }

        public Builder partitionColumns(String[] partitionColumns){
            this.partitionColumns = partitionColumns;
            return this;
        }
    }

    /**
     * Holds the per-table INSERT SQL and the property name for each database column. The names are
     * kept in the column order the database reported, which is also the order of the VALUES
     * placeholders.
     */
    private class TableInfo {
        final SpaceTypeDescriptor typeDesc;
        final String sql;
        List<String> columnNamesByDBPosition;

        private TableInfo(String tableName, SpaceTypeDescriptor typeDesc) throws SQLException {
            this.typeDesc = typeDesc;
            this.columnNamesByDBPosition = new ArrayList<>(typeDesc.getNumOfFixedProperties());
            List<String> columns = getDBColumns(tableName, typeDesc);
            for (int i = 0; i < columns.size(); i++)
                columnNamesByDBPosition.add(i, findPropertyName(typeDesc, columns.get(i)));

            String arguments;
            // Column names are lowercased before being compared with partitionColumns, so
            // partition names must be given in lowercase to be left out of VALUES. Example:
            // columns [id, name, dt] with partitionColumns [dt] give INSERT INTO t PARTITION (dt =
            // ? ) VALUES (?,?).
            if (partitionColumns != null){
                arguments = columns.stream().filter(name -> !Arrays.asList(partitionColumns).contains(name.toLowerCase())).
                        map(column -> "?").collect(Collectors.joining(","));

                String partitionArguments = Arrays.stream(partitionColumns).map(column -> column + " = ? ").collect(Collectors.joining(","));

                sql = "INSERT INTO " + tableName + " PARTITION (" + partitionArguments + ") VALUES (" +  arguments + ")";
            }
            else {
                arguments = columns.stream().map(column -> "?").collect(Collectors.joining(","));

                sql = "INSERT INTO " + tableName + " VALUES (" +  arguments + ")";
            }
        }

        /**
         * Partition placeholders come first in the SQL, so with k partition columns their values
         * take indices 1..k and the other columns start at k+1. Example: k = 1 and properties [id,
         * name, dt] with dt as the partition column bind id to 2, name to 3 and dt to 1. Partition
         * values are bound in database column order, so that order must match the order of
         * partitionColumns in the PARTITION clause.
         */
        private void entryToStatement(SpaceDocument entry, PreparedStatement statement) throws SQLException {
            int partitionParameterIndex = partitionColumns == null ? -1 : 1;
            int parameterIndex = partitionColumns == null ? 1 : partitionColumns.length + 1;
            for (String name : this.columnNamesByDBPosition){
                if (partitionColumns == null || !Arrays.asList(partitionColumns).contains(name.toLowerCase()))
                    statement.setObject(parameterIndex++, entry.getProperty(name));
                else
                    statement.setObject(partitionParameterIndex++, entry.getProperty(name));
            }
        }
    }
}
