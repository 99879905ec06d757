/*
 * Wraps a JDBC PreparedStatement supplied by a driver and forwards each overridden
 * PreparedStatement and Statement call to it unchanged, adding only error logging. Every method
 * has the same shape: it calls the wrapped statement inside a try and returns that result
 * directly. On any exception it writes an error entry with the stack trace through SLF4J and
 * rethrows the same exception object. The only state is the wrapped statement handed in at
 * construction. No parameters, batches or results are buffered here, so rules on call order, such
 * as binding parameters before executing, are whatever the wrapped driver enforces.
 */
package com.mileren.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements PreparedStatement directly, so each abstract interface method needs its own
 * forwarding body here. Any default methods of the interface that are not overridden run their own
 * interface body on this wrapper instead of reaching the wrapped statement.
 */
public class InsightEdgePreparedStatement implements PreparedStatement {
    /**
     * One static logger is shared by all instances, and every failure uses the same message text
     * at error level. Only the logged stack trace shows which call failed.
     */
    private static final Logger LOG = LoggerFactory.getLogger(InsightEdgePreparedStatement.class);

    /**
     * The driver statement that all calls go to. It is assigned once in the constructor and never
     * replaced, but it is neither final nor checked for null. With a null value every method
     * throws NullPointerException from inside its try, and the catch logs and rethrows it like any
     * driver error.
     */
    private PreparedStatement preparedStatement;

    /**
     * Only stores the reference. Cleanup happens through close below, which closes the wrapped
     * statement itself.
     */
    public InsightEdgePreparedStatement(PreparedStatement preparedStatement) {
        this.preparedStatement = preparedStatement;
    }

    /**
     * The ResultSet comes back exactly as the driver returned it, not wrapped, so reads on it
     * bypass this class's logging. Catching Exception rather than SQLException also logs unchecked
     * exceptions. Rethrowing e compiles without widening the throws clause because Java's precise
     * rethrow treats e as only what the try can throw: SQLException or an unchecked type.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        try {
            return preparedStatement.executeQuery();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }

    }

    /**
     * Returns the driver's count unchanged. For a statement that returns nothing, JDBC defines
     * that count as zero.
     */
    @Override
    public int executeUpdate() throws SQLException {
        try {
            return preparedStatement.executeUpdate();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * sqlType is a java.sql.Types code, and parameterIndex is 1-based. Neither is range-checked
     * here, so an index of zero or one past the last placeholder fails in the driver and is logged
     * on the way out.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        try {
             preparedStatement.setNull(parameterIndex, sqlType);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        try {
            preparedStatement.setBoolean(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Like every setter here, the value is bound on the driver statement at once. The wrapper
     * keeps no copy, so nothing here can replay bindings later.
     */
    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        try {
            preparedStatement.setByte(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        try {
             preparedStatement.setShort(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        try {
             preparedStatement.setInt(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        try {
            preparedStatement.setLong(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        try {
            preparedStatement.setFloat(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        try {
            preparedStatement.setDouble(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * A null BigDecimal is passed through as is; how it is bound is decided by the driver.
     */
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        try {
             preparedStatement.setBigDecimal(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * The string reference goes straight to the driver; the wrapper neither trims, escapes nor
     * copies it. The value therefore stays a bound parameter, separate from the SQL text, exactly
     * as the driver handles it.
     */
    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        try {
             preparedStatement.setString(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        try {
            preparedStatement.setBytes(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * This two-argument form leaves the time zone to the driver's default. The Calendar overload
     * further down forwards a caller-chosen zone instead.
     */
    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        try {
            preparedStatement.setDate(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        try {
             preparedStatement.setTime(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        try {
            preparedStatement.setTimestamp(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * This is the int length overload. The long and length-free overloads later in the class go to
     * their own driver counterparts, and the wrapper never converts between them. Whatever the
     * driver does for a form it lacks reaches the caller unchanged.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            preparedStatement.setAsciiStream(parameterIndex, x, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Deprecated
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            preparedStatement.setUnicodeStream(parameterIndex, x, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            preparedStatement.setBinaryStream(parameterIndex, x, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Clears only the driver's bound values; the wrapper holds no copies, so it has nothing of its
     * own to reset.
     */
    @Override
    public void clearParameters() throws SQLException {
        try {
            preparedStatement.clearParameters();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Any conversion of x to targetSqlType is done by the driver; the Types code passes through
     * unchecked.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        try {
            preparedStatement.setObject(parameterIndex, x, targetSqlType);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        try {
            preparedStatement.setObject(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Returns true when the first result is a ResultSet and false for an update count or no
     * result. Callers then read that result through getResultSet or getUpdateCount below, which
     * forward to the same driver statement. No result state is kept here between those calls.
     */
    @Override
    public boolean execute() throws SQLException {
        try {
            return preparedStatement.execute();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Queues the values bound so far as one batch entry in the driver statement; executeBatch
     * further down runs the queue.
     */
    @Override
    public void addBatch() throws SQLException {
        try {
            preparedStatement.addBatch();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        try {
            preparedStatement.setCharacterStream(parameterIndex, reader, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        try {
            preparedStatement.setRef(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        try {
             preparedStatement.setBlob(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        try {
            preparedStatement.setClob(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        try {
            preparedStatement.setArray(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * JDBC lets a driver return null here when it cannot describe the result columns before
     * execution. That null is returned without a check.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            return preparedStatement.getMetaData();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * The Calendar supplies the time zone the driver uses to build the stored date. A null cal is
     * handed to the driver as is.
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        try {
            preparedStatement.setDate(parameterIndex, x, cal);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        try {
            preparedStatement.setTime(parameterIndex, x, cal);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        try {
            preparedStatement.setTimestamp(parameterIndex, x, cal);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * typeName names a user-defined or REF type for drivers that need it; all three arguments are
     * forwarded untouched.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        try {
            preparedStatement.setNull(parameterIndex, sqlType, typeName);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        try {
            preparedStatement.setURL(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Describes the placeholders of the wrapped statement, including how many there are. That
     * count bounds the valid parameterIndex for every setter in this class; for example, with two
     * placeholders only 1 and 2 are accepted.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        try {
            return preparedStatement.getParameterMetaData();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        try {
            preparedStatement.setRowId(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        try {
             preparedStatement.setNString(parameterIndex, value);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        try {
            preparedStatement.setNCharacterStream(parameterIndex, value, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        try {
            preparedStatement.setNClob(parameterIndex, value);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * setClob comes in three forms here, taking a Clob, a Reader with a length, or a Reader alone.
     * Each goes to the driver method with the same signature.
     */
    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            preparedStatement.setClob(parameterIndex, reader, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        try {
            preparedStatement.setBlob(parameterIndex, inputStream, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            preparedStatement.setNClob(parameterIndex, reader, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        try {
            preparedStatement.setSQLXML(parameterIndex, xmlObject);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * scaleOrLength is the count of digits after the decimal point for DECIMAL and NUMERIC
     * targets, or the length for stream and reader values. For example, Types.DECIMAL with 2 asks
     * the driver to bind 12.345 at scale 2. Any rounding is done by the driver, not here.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        try {
            preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            preparedStatement.setAsciiStream(parameterIndex, x, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            preparedStatement.setBinaryStream(parameterIndex, x, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            preparedStatement.setCharacterStream(parameterIndex, reader, length);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Without a length the driver reads the stream until it ends. The wrapper does not read,
     * buffer or close the stream itself.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            preparedStatement.setAsciiStream(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            preparedStatement.setBinaryStream(parameterIndex, x);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        try {
            preparedStatement.setCharacterStream(parameterIndex, reader);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        try {
            preparedStatement.setNCharacterStream(parameterIndex, value);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            preparedStatement.setClob(parameterIndex, reader);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        try {
            preparedStatement.setBlob(parameterIndex, inputStream);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            preparedStatement.setNClob(parameterIndex, reader);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Statement forms that take SQL text are forwarded too, although the wrapped object is a
     * PreparedStatement. Whether it accepts them is left to the driver, and any refusal is logged
     * and rethrown here.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        try {
            return preparedStatement.executeQuery(sql);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        try {
            return preparedStatement.executeUpdate(sql);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Closing the wrapped statement is this wrapper's whole cleanup. A failure from the driver's
     * close is logged and rethrown, so a try-with-resources caller sees it as the primary or a
     * suppressed exception.
     */
    @Override
    public void close() throws SQLException {
        try {
             preparedStatement.close();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        try {
            return preparedStatement.getMaxFieldSize();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        try {
             preparedStatement.setMaxFieldSize(max);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getMaxRows() throws SQLException {
        try {
            return preparedStatement.getMaxRows();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * In JDBC zero means no row limit. The value is passed through, so rejecting a negative max is
     * up to the driver.
     */
    @Override
    public void setMaxRows(int max) throws SQLException {
        try {
             preparedStatement.setMaxRows(max);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
             preparedStatement.setEscapeProcessing(enable);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        try {
            return preparedStatement.getQueryTimeout();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * seconds is forwarded as is. Zero means no timeout, while 30 asks the driver to give up on an
     * execution after half a minute.
     */
    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
             preparedStatement.setQueryTimeout(seconds);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * JDBC intends this to be callable from a thread other than the one executing. The wrapper
     * adds no locking, so concurrent use is only as the driver allows.
     */
    @Override
    public void cancel() throws SQLException {
        try {
            preparedStatement.cancel();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Returns the head of the driver's warning chain, or null when there are none. clearWarnings
     * below resets that chain on the same driver statement.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        try {
            return preparedStatement.getWarnings();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void clearWarnings() throws SQLException {
        try {
             preparedStatement.clearWarnings();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        try {
             preparedStatement.setCursorName(name);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        try {
            return preparedStatement.execute(sql);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        try {
            return preparedStatement.getResultSet();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getUpdateCount() throws SQLException {
        try {
            return preparedStatement.getUpdateCount();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Moves the driver statement to its next result and returns true if that result is a
     * ResultSet. After a false, getUpdateCount returning -1 means there are no more results.
     */
    @Override
    public boolean getMoreResults() throws SQLException {
        try {
            return preparedStatement.getMoreResults();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        try {
             preparedStatement.setFetchDirection(direction);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        try {
            return preparedStatement.getFetchDirection();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Only a hint to the driver; zero lets the driver choose its own fetch size.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        try {
             preparedStatement.setFetchSize(rows);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        try {
            return preparedStatement.getFetchSize();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        try {
            return preparedStatement.getResultSetConcurrency();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getResultSetType() throws SQLException {
        try {
            return preparedStatement.getResultSetType();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Queues raw SQL text on the wrapped statement, separate from the parameter entries queued by
     * the no-argument addBatch.
     */
    @Override
    public void addBatch(String sql) throws SQLException {
        try {
             preparedStatement.addBatch(sql);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void clearBatch() throws SQLException {
        try {
             preparedStatement.clearBatch();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Holds one entry per queued command, in queue order. For example, three queued entries that
     * each update one row give {1, 1, 1}. A BatchUpdateException is a SQLException, so it is
     * logged and rethrown as the same object with its partial counts intact.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        try {
            return preparedStatement.executeBatch();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Returns whatever connection the wrapped statement reports; this class does not substitute a
     * connection of its own.
     */
    @Override
    public Connection getConnection() throws SQLException {
        try {
            return preparedStatement.getConnection();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * current is a Statement constant, such as CLOSE_CURRENT_RESULT or KEEP_CURRENT_RESULT, that
     * chooses what happens to open result sets. It is forwarded unchecked.
     */
    @Override
    public boolean getMoreResults(int current) throws SQLException {
        try {
            return preparedStatement.getMoreResults(current);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Keys are returned only if the wrapped statement was prepared to return them, which was fixed
     * before it reached this constructor.
     */
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            return preparedStatement.getGeneratedKeys();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return preparedStatement.executeUpdate(sql, autoGeneratedKeys);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        try {
            return preparedStatement.executeUpdate(sql, columnIndexes);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        try {
            return preparedStatement.executeUpdate(sql, columnNames);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return preparedStatement.execute(sql, autoGeneratedKeys);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        try {
            return preparedStatement.execute(sql, columnIndexes);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        try {
            return preparedStatement.execute(sql, columnNames);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        try {
            return preparedStatement.getResultSetHoldability();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Reports the wrapped statement's state, so after close above, or after closeOnCompletion
     * takes effect, it returns true.
     */
    @Override
    public boolean isClosed() throws SQLException {
        try {
            return preparedStatement.isClosed();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        try {
             preparedStatement.setPoolable(poolable);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isPoolable() throws SQLException {
        try {
            return preparedStatement.isPoolable();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Asks the driver to close the wrapped statement once all its dependent result sets close.
     * Because the wrapper holds nothing else, it is then unusable too, and later calls fail in the
     * driver.
     */
    @Override
    public void closeOnCompletion() throws SQLException {
        try {
             preparedStatement.closeOnCompletion();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        try {
            return preparedStatement.isCloseOnCompletion();
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Delegates straight to the wrapped statement without first testing whether this wrapper
     * itself implements iface. The answer is therefore the driver statement's own, even for this
     * class's type.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return preparedStatement.unwrap(iface);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }

    /**
     * Likewise answers only for the wrapped statement. The result is decided by the driver, not by
     * this class's own implements clause.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            return preparedStatement.isWrapperFor(iface);
        } catch (Exception e) {
            LOG.error("Fail in Statement wrapper: ", e);
            throw e;
        }
    }
}
