/*
 * Wraps a Calcite connection and delegates most JDBC calls to it, logging any exception at error
 * level before rethrowing it unchanged. The constructor looks up the sub-schema named by the
 * "spaceName" property as an InsightEdgeSchema and sets that schema's AnalyticsXtreme
 * configuration. close later uses the same configuration to close each policy's batch data source.
 * Statement, prepared statement and metadata results are wrapped in the InsightEdge types, except
 * for the no-argument createStatement. Stored procedures, native SQL and structs raise
 * UnsupportedOperationException.
 */
package com.mileren.jdbc;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.analytics_xtreme.AnalyticsXtremeService;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.calcite.jdbc.CalciteSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightEdgeConnection implements Connection {

    private static final Logger LOG = LoggerFactory.getLogger(InsightEdgeConnection.class);
    /**
     * Set by casting the constructor argument, so passing any Connection that is not a
     * CalciteConnection fails with ClassCastException.
     */
    private final CalciteConnection connection;
    /**
     * Obtained from this connection's root schema, so the AnalyticsXtreme configuration set on it
     * is attached to the schema instance reachable from that root.
     */
    private final InsightEdgeSchema schema;

    public InsightEdgeConnection(Connection connection) {
        this.connection = (CalciteConnection) connection;
        // Fetch the schema associated with this connection's properties.
        String spaceName = getProperties().getProperty("spaceName");
        // The sub-schema named by spaceName must resolve to an InsightEdgeSchema, or the cast
        // fails and no connection is built.
        this.schema = (InsightEdgeSchema) CalciteSchema.from(this.connection.getRootSchema().getSubSchema(spaceName)).schema;
        // Must come after the schema assignment because the initializer reads this.schema, both to
        // fetch the configuration from its space and to store it.
        initializeAnalyticsXtreme();

    }

    /**
     * Resolves the configuration in order: an explicit object under "analyticsXtreme.config" wins,
     * otherwise it is fetched from the space only if "analyticsXtreme.enabled" is true. For
     * example, enabled="true" with no explicit object triggers the space lookup, while an explicit
     * object is still applied even when the flag is absent.
     */
    private void initializeAnalyticsXtreme() {
        boolean isAxEnabled = Boolean.parseBoolean(connection.getProperties().getProperty("analyticsXtreme.enabled"));
        AnalyticsXtremeConfiguration config = (AnalyticsXtremeConfiguration)
                connection.getProperties().get("analyticsXtreme.config");
        if (config == null && isAxEnabled) {
            config = AnalyticsXtremeService.proxy(this.schema.getSpace()).getConfiguration();
        }
        // Assigned even when null, so a connection with AnalyticsXtreme disabled and no explicit
        // configuration leaves the schema without one, and close then skips policy cleanup.
        schema.setAnalyticsXtremeConfig(config);

        // Fails construction when the flag is on but neither the property nor the space lookup
        // produced a configuration.
        if (isAxEnabled && config == null) {
            throw new RuntimeException("AnalyticsXtreme is enabled but no configuration was found");
        }

    }

    /**
     * Exposes the Calcite connection's properties; Driver reads enableContextClassLoaderProtection
     * through this method.
     */
    public Properties getProperties() {
        return connection.getProperties();
    }

    @Override
    public Statement createStatement() throws SQLException {
        try {
            return connection.createStatement();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        try {
            LOG.debug("Creating prepared statement for query: {}", sql);
            return new InsightEdgePreparedStatement(connection.prepareStatement(sql));
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Thrown directly without the logging catch, so unlike the three- and four-argument
        // prepareCall overloads nothing is logged.
        throw new UnsupportedOperationException("The driver doesn't support stored procedures.");
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        // Like single-argument prepareCall, this unchecked exception is thrown without being
        // logged.
        throw new UnsupportedOperationException("The driver doesn't support native sql.");
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        try {
            connection.setAutoCommit(autoCommit);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        try {
            return connection.getAutoCommit();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void commit() throws SQLException {
        try {
            connection.commit();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void rollback() throws SQLException {
        try {
            connection.rollback();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void close() throws SQLException {
        try {
            // The Calcite connection is closed before the AnalyticsXtreme data sources are
            // released.
            connection.close();
            // The configuration is null when AnalyticsXtreme was neither enabled nor given
            // explicitly, and then there is nothing more to close.
            if (schema.getAnalyticsXtremeConfig() != null) {
                schema.getAnalyticsXtremeConfig().getPolicies().values().forEach(p -> {
                    try {
                        // An IOException from one policy is only logged as a warning, so the
                        // remaining policies' data sources still get closed. Other exceptions
                        // escape the lambda and reach the outer catch.
                        p.getBatchDataSource().close();
                    } catch (IOException e) {
                        LOG.warn("Failed to close data target for type " + p.getTypeName(), e);
                    }
                });
            }
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        try {
            return connection.isClosed();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        try {
            // Builds a new InsightEdgeDatabaseMetaData wrapper around Calcite's metadata on every
            // call.
            return new InsightEdgeDatabaseMetaData(connection.getMetaData(), false);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        try {
            connection.setReadOnly(readOnly);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        try {
            return connection.isReadOnly();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        try {
            connection.setCatalog(catalog);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public String getCatalog() throws SQLException {
        try {
            return connection.getCatalog();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        try {
            connection.setTransactionIsolation(level);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        try {
            return connection.getTransactionIsolation();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        try {
            return connection.getWarnings();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            connection.clearWarnings();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            // Wraps Calcite's statement so statements created with explicit result-set options go
            // through InsightEdgeStatement.
            return new InsightEdgeStatement(connection.createStatement(resultSetType, resultSetConcurrency));
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            LOG.debug("Creating prepared statement for query: {}, resultSetType: {}, resultSetConcurrency: {}", sql, resultSetType, resultSetConcurrency);
            return new InsightEdgePreparedStatement(connection.prepareStatement(sql, resultSetType, resultSetConcurrency));
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        try {
            // The throw sits inside the try, so this UnsupportedOperationException is logged at
            // error level by the catch before it propagates.
            throw new UnsupportedOperationException("The driver doesn't support stored procedures.");
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        try {
            return connection.getTypeMap();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        try {
            connection.setTypeMap(map);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        try {
            connection.setHoldability(holdability);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getHoldability() throws SQLException {
        try {
            return connection.getHoldability();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        try {
            return connection.setSavepoint();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        try {
            return connection.setSavepoint(name);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        try {
            connection.rollback(savepoint);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        try {
            connection.releaseSavepoint(savepoint);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            return new InsightEdgeStatement(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            // Placeholders are formatted lazily by SLF4J, so this call needs no isDebugEnabled
            // guard.
            LOG.debug("Creating prepared statement for query: {}, resultSetType: {}, resultSetConcurrency: {}, resultSetHoldability: {}",
                    sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            return new InsightEdgePreparedStatement(connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        try {
            throw new UnsupportedOperationException("The driver doesn't support stored procedures.");
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            LOG.debug("Creating prepared statement for query: {}, autoGeneratedKeys: {}", sql, autoGeneratedKeys);
            return new InsightEdgePreparedStatement(connection.prepareStatement(sql, autoGeneratedKeys));
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        try {
            // The guard keeps Arrays.toString from building a string when debug logging is off;
            // scalar arguments elsewhere need no guard.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Creating prepared statement for query: {}, columnIndexes: {}", sql, Arrays.toString(columnIndexes));
            }
            return new InsightEdgePreparedStatement(connection.prepareStatement(sql, columnIndexes));
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Creating prepared statement for query: {}, columnNames: {}", sql, Arrays.toString(columnNames));
            }
            return new InsightEdgePreparedStatement(connection.prepareStatement(sql, columnNames));
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Clob createClob() throws SQLException {
        try {
            return connection.createClob();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Blob createBlob() throws SQLException {
        try {
            return connection.createBlob();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public NClob createNClob() throws SQLException {
        try {
            return connection.createNClob();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        try {
            return connection.createSQLXML();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        try {
            // The timeout is ignored, and validity means only "not closed". Because isClosed has
            // its own catch, a failure there is logged twice, once in isClosed and once here.
            return !isClosed();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Precise rethrow lets the catch rethrow here because only SQLClientInfoException or
        // unchecked exceptions can be thrown inside the try.
        try {
            connection.setClientInfo(name, value);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        try {
            connection.setClientInfo(properties);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        try {
            return connection.getClientInfo(name);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        try {
            return connection.getClientInfo();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        try {
            return connection.createArrayOf(typeName, elements);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        try {
            // Like the prepareCall overloads, this exception is logged by the catch before it
            // propagates.
            throw new UnsupportedOperationException("The driver doesn't support struct.");
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        try {
            // Changes only the Calcite connection's default schema; the schema field used for
            // AnalyticsXtreme cleanup stays the one chosen by spaceName.
            connection.setSchema(schema);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public String getSchema() throws SQLException {
        try {
            return connection.getSchema();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        try {
            connection.abort(executor);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        try {
            connection.setNetworkTimeout(executor, milliseconds);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        try {
            return connection.getNetworkTimeout();
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            // The request goes to the Calcite connection, so the answer concerns that connection
            // and not this wrapper's own type; isWrapperFor below behaves the same way.
            return connection.unwrap(iface);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            return connection.isWrapperFor(iface);
        } catch (Exception e) {
            LOG.error("Fail in connection wrapper: ", e);
            throw e;
        }
    }
}
