/*
 * Stand-in for a Hive server's JDBC driver (Hive is a host this machine lacks): URLs
 * jdbc:spark:MASTER (jdbc:spark:local for local[*]) hand each statement to a Spark session, whose
 * SQL speaks what a Hive server speaks (describe, INSERT ... PARTITION (...)). A prepared
 * statement's parameters become SQL literals; a batch of inserts runs as one INSERT per target.
 * Only the JDBC members the batch store callers use are answered; the others throw
 * SQLFeatureNotSupportedException. Loading the class registers the driver.
 */
package standins;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.insightedge.spark.SparkSessionProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Answers JDBC calls through dynamic proxies. connect builds a Connection proxy over one Spark
 * session, and each statement proxy keeps its own parameters and batch. bind and literal turn
 * those parameters into inline SQL, and resultSet collects the whole dataset into memory before
 * the first next. Every proxy turns runtime failures into SQLException and methods it does not
 * answer into SQLFeatureNotSupportedException.
 */
public class SparkJdbcDriver implements Driver {

    private static final String PREFIX = "jdbc:spark:";

    static {
        try {
            DriverManager.registerDriver(new SparkJdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) {
        if (!acceptsURL(url)) {
            return null;
        }
        String master = url.substring(PREFIX.length());
        SparkSession session = SparkSessionProvider.session(master.equals("local") ? "local[*]" : master, "batch-store");
        return proxy(Connection.class, (name, args) -> {
            switch (name) {
                case "createStatement":
                    return statement(session, null);
                case "prepareStatement":
                    return statement(session, (String) args[0]);
                // close releases nothing, and isClosed stays false afterwards, unlike JDBC, where
                // isClosed gives true once a connection is closed.
                case "close":
                case "commit":
                    return null;
                case "isClosed":
                    return false;
                case "getAutoCommit":
                    return true;
                default:
                    return unsupported(name);
            }
        });
    }

    private static Statement statement(SparkSession session, String sql) {
        TreeMap<Integer, Object> parameters = new TreeMap<>();
        List<String> batch = new ArrayList<>();
        Class<? extends Statement> type = sql == null ? Statement.class : PreparedStatement.class;
        return proxy(type, (name, args) -> {
            switch (name) {
                case "executeQuery":
                    return resultSet(session.sql(args == null ? bind(sql, parameters) : (String) args[0]));
                case "execute":
                    session.sql(args == null ? bind(sql, parameters) : (String) args[0]).collect();
                    // execute gives false even when the SQL is a query, where JDBC gives true when
                    // a result set is available.
                    return false;
                case "executeUpdate":
                    session.sql(args == null ? bind(sql, parameters) : (String) args[0]).collect();
                    // Reports 1 whatever number of rows changed, not the real update count JDBC
                    // returns.
                    return 1;
                case "setObject":
                case "setString":
                case "setLong":
                case "setInt":
                case "setDouble":
                case "setTimestamp":
                    parameters.put((Integer) args[0], args[1]);
                    return null;
                case "setNull":
                    parameters.put((Integer) args[0], null);
                    return null;
                case "clearParameters":
                    parameters.clear();
                    return null;
                case "addBatch":
                    batch.add(args == null ? bind(sql, parameters) : (String) args[0]);
                    return null;
                case "executeBatch":
                    int[] counts = new int[batch.size()];
                    // Each batch entry reports one row, not its real update count.
                    java.util.Arrays.fill(counts, 1);
                    insertAll(session, batch);
                    batch.clear();
                    return counts;
                case "close":
                    return null;
                default:
                    return unsupported(name);
            }
        });
    }

    /**
     * Runs the batch's inserts as one INSERT per target, with all their rows.
     */
    private static void insertAll(SparkSession session, List<String> inserts) {
        // Statements without VALUES run at once, in the loop, and the grouped inserts only after
        // it, so a batch does not run in the order it was added, as JDBC runs it.
        Map<String, List<String>> rowsByTarget = new LinkedHashMap<>();
        for (String insert : inserts) {
            int values = insert.toUpperCase().lastIndexOf(" VALUES ");
            if (values < 0) {
                session.sql(insert).collect();
            } else {
                rowsByTarget.computeIfAbsent(insert.substring(0, values), k -> new ArrayList<>()).add(insert.substring(values + 8));
            }
        }
        rowsByTarget.forEach((target, rows) -> session.sql(target + " VALUES " + String.join(",", rows)).collect());
    }

    /**
     * Puts the parameters, as SQL literals, in place of the '?' outside quoted text.
     */
    private static String bind(String sql, Map<Integer, Object> parameters) {
        StringBuilder bound = new StringBuilder();
        boolean quoted = false;
        int index = 0;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted) {
                bound.append(literal(parameters.get(++index)));
            } else {
                bound.append(c);
            }
        }
        return bound.toString();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof java.sql.Date) {
            return "DATE '" + value + "'";
        }
        if (value instanceof java.util.Date) {
            return "TIMESTAMP '" + new Timestamp(((java.util.Date) value).getTime()) + "'";
        }
        if (value instanceof Instant) {
            return "TIMESTAMP '" + Timestamp.from((Instant) value) + "'";
        }
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static ResultSet resultSet(Dataset<Row> dataset) {
        List<Row> rows = dataset.collectAsList();
        StructField[] fields = dataset.schema().fields();
        int[] position = {-1};
        Object[] last = {null};
        ResultSetMetaData metaData = proxy(ResultSetMetaData.class, (name, args) -> {
            switch (name) {
                case "getColumnCount":
                    return fields.length;
                case "getColumnName":
                case "getColumnLabel":
                    return fields[(Integer) args[0] - 1].name();
                case "getColumnTypeName":
                    return typeName(fields[(Integer) args[0] - 1].dataType());
                default:
                    return unsupported(name);
            }
        });
        return proxy(ResultSet.class, (name, args) -> {
            switch (name) {
                case "next":
                    return ++position[0] < rows.size();
                case "getMetaData":
                    return metaData;
                case "getObject":
                case "getString":
                case "getTimestamp":
                case "getLong":
                case "getInt":
                case "getDouble":
                    Row row = rows.get(position[0]);
                    int column = args[0] instanceof Integer ? (Integer) args[0] - 1 : row.fieldIndex((String) args[0]);
                    last[0] = row.get(column);
                    return convert(name, last[0], args.length > 1 && args[1] instanceof Calendar ? (Calendar) args[1] : null);
                case "wasNull":
                    return last[0] == null;
                case "close":
                    return null;
                default:
                    return unsupported(name);
            }
        });
    }

    private static Object convert(String getter, Object value, Calendar calendar) {
        switch (getter) {
            case "getString":
                return value == null ? null : value.toString();
            case "getTimestamp":
                if (value instanceof java.util.Date) {
                    Timestamp timestamp = new Timestamp(((java.util.Date) value).getTime());
                    if (calendar != null) {
                        long millis = timestamp.getTime();
                        timestamp = new Timestamp(millis + java.util.TimeZone.getDefault().getOffset(millis) - calendar.getTimeZone().getOffset(millis));
                    }
                    return timestamp;
                }
                return value;
            case "getLong":
                return value == null ? 0L : ((Number) value).longValue();
            case "getInt":
                return value == null ? 0 : ((Number) value).intValue();
            case "getDouble":
                return value == null ? 0.0 : ((Number) value).doubleValue();
            default:
                return value;
        }
    }

    private static String typeName(DataType type) {
        if (type.equals(DataTypes.TimestampType)) {
            return "TIMESTAMP";
        }
        if (type.equals(DataTypes.DateType)) {
            return "DATE";
        }
        return type.typeName().toUpperCase();
    }

    private interface Handler {
        Object handle(String method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(SparkJdbcDriver.class.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? p == args[0] : method.getName().equals("hashCode")
                        ? System.identityHashCode(p) : type.getSimpleName();
            }
            try {
                return handler.handle(method.getName(), args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } catch (SQLException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new SQLException(e.getMessage(), e);
            }
        }));
    }

    private static Object unsupported(String method) throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(method + " is not supported by the Spark JDBC stand-in");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("No parent logger");
    }
}
