/*
 * Wraps another JDBC Statement and forwards almost every call to it unchanged, adding two kinds of
 * logging: a debug line with the SQL text on executeQuery and on the three execute overloads that
 * take key options, and an error line with the stack trace whenever the delegate throws. Each
 * forwarding method catches the exception, logs it and rethrows the same object, so callers see
 * exactly what the delegate raised. The four executeUpdate overloads never reach the delegate and
 * throw an unchecked exception instead. The only state is the delegate fixed at construction;
 * result sets, connections and warnings come straight back from it.
 */
package com.mileren.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightEdgeStatement implements Statement {

    /**
     * Shared by every instance; debug output depends on the logger level, while error lines always
     * carry the full exception.
     */
    private static final Logger LOG = LoggerFactory.getLogger(InsightEdgeStatement.class);

    /**
     * Assigned only in the constructor and never replaced, so after close the wrapper still points
     * at the closed delegate and later calls still go to it.
     */
    private Statement statement;

    /**
     * No null check is made: with a null delegate each forwarding call raises NullPointerException
     * inside its try block, which is then logged as an error and rethrown.
     */
    public InsightEdgeStatement(Statement statement) {
        this.statement = statement;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // The catch takes Exception, yet the rethrow compiles under the throws SQLException clause
        // because Java's precise rethrow lets the effectively final e carry only SQLException or
        // unchecked types; the same pattern repeats in every forwarding method below.
        try {
            // Parameterized logging, so the SQL text is only formatted into a message when debug
            // is enabled.
            LOG.debug("Executing query: {}", sql);
            // The delegate's ResultSet is returned as is, without a wrapper, so calls made on it
            // are not logged by this class.
            return statement.executeQuery(sql);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            // Rethrowing the same instance keeps its SQLState, vendor code and cause intact; a
            // caller that also logs will record the failure a second time.
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // UnsupportedOperationException is unchecked and thrown outside any try block, so it is
        // neither logged here nor caught by callers that only catch SQLException.
        throw new UnsupportedOperationException("The driver doesn't support updates.");
    }

    @Override
    public void close() throws SQLException {
        try {
            // The wrapper holds no resources of its own, so closing means closing the delegate and
            // nothing else.
            statement.close();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        try {
            return statement.getMaxFieldSize();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            statement.setMaxFieldSize(max);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        try {
            return statement.getMaxRows();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        try {
            statement.setMaxRows(max);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            statement.setEscapeProcessing(enable);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        try {
            return statement.getQueryTimeout();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            // Any check of the argument, such as a negative number of seconds, is left entirely to
            // the delegate; this layer passes it through untouched.
            statement.setQueryTimeout(seconds);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void cancel() throws SQLException {
        try {
            // There is no locking in this wrapper, so another thread can reach the delegate's
            // cancel while an execute call on it is still running.
            statement.cancel();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        try {
            return statement.getWarnings();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
            statement.clearWarnings();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        try {
            statement.setCursorName(name);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        try {
            // Unlike executeQuery, this overload writes no debug line; the SQL text goes to the
            // delegate unchanged and the boolean tells whether getResultSet now holds rows.
            return statement.execute(sql);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        try {
            // Returns the delegate's current result, which under the JDBC contract is null when
            // the last execution produced an update count or nothing.
            return statement.getResultSet();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getUpdateCount() throws SQLException {
        try {
            return statement.getUpdateCount();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        try {
            return statement.getMoreResults();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        try {
            statement.setFetchDirection(direction);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        try {
            return statement.getFetchDirection();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        try {
            statement.setFetchSize(rows);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        try {
            return statement.getFetchSize();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        try {
            return statement.getResultSetConcurrency();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getResultSetType() throws SQLException {
        try {
            return statement.getResultSetType();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        try {
            // Batched commands accumulate in the delegate only; nothing is recorded here, so
            // executeBatch runs whatever the delegate holds.
            statement.addBatch(sql);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void clearBatch() throws SQLException {
        try {
            statement.clearBatch();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        try {
            // Per-command counts come from the delegate unchanged; on a BatchUpdateException its
            // partial counts survive because the same exception object is rethrown.
            return statement.executeBatch();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            // Returns the delegate's own connection object rather than any wrapper around it.
            return statement.getConnection();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        try {
            return statement.getMoreResults(current);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            return statement.getGeneratedKeys();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw new UnsupportedOperationException("The driver doesn't support updates.");
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw new UnsupportedOperationException("The driver doesn't support updates.");
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw new UnsupportedOperationException("The driver doesn't support updates.");
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            // No isDebugEnabled guard is used because both arguments are passed as placeholders
            // and nothing is built before the level check.
            LOG.debug("Executing query: {}, autoGeneratedKeys: {}", sql, autoGeneratedKeys);
            return statement.execute(sql, autoGeneratedKeys);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        try {
            // The guard skips Arrays.toString when debug is off, since the argument would
            // otherwise be built on every execution even though it is never printed.
            if (LOG.isDebugEnabled())
                LOG.debug("Executing query: {}, columnIndexes: {}", sql, Arrays.toString(columnIndexes));
            return statement.execute(sql, columnIndexes);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        try {
            // Same guard as above; a null columnNames array prints as the text null instead of
            // failing.
            if (LOG.isDebugEnabled())
                LOG.debug("Executing query: {}, columnNames: {}", sql, Arrays.toString(columnNames));
            return statement.execute(sql, columnNames);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        try {
            return statement.getResultSetHoldability();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        try {
            // Reports the delegate's state; the wrapper keeps no closed flag of its own.
            return statement.isClosed();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        try {
            statement.setPoolable(poolable);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isPoolable() throws SQLException {
        try {
            return statement.isPoolable();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        try {
            // Whether and when the delegate closes itself after its result sets close is decided
            // entirely by the delegate; nothing here tracks it.
            statement.closeOnCompletion();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        try {
            return statement.isCloseOnCompletion();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            // Only the delegate is asked, so this wrapper's own type is not checked first and is
            // answered by the delegate's own unwrap logic.
            return statement.unwrap(iface);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            // Like unwrap, the answer reflects the delegate alone, not this wrapper class.
            return statement.isWrapperFor(iface);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }
}
