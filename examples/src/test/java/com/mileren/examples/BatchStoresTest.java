/*
 * Runs each batch endpoint against real stores and then reads the results back by other means.
 * Target tests feed the three Trade documents from trades() into JDBC or Spark stores, then check
 * them with plain SQL through DriverManager. Source tests load fixed rows into H2 or Spark, then
 * query them both as lists and as streamed iterators. The tests share the TRADE descriptor, one
 * SparkSessionProvider and the static STREAMED list, and loadDriver runs before any of them, ahead
 * of the jdbc:spark:local connections.
 */
package com.mileren.examples;

import com.mileren.analytics_xtreme.internal.LogBatchDataEndpoint;
import com.mileren.analytics_xtreme.jdbc.JdbcBatchDataSourceFactoryBean;
import com.mileren.analytics_xtreme.jdbc.JdbcBatchDataTargetFactoryBean;
import com.mileren.analytics_xtreme.spark.SparkBatchDataSourceFactoryBean;
import com.mileren.analytics_xtreme.spark.SparkBatchDataTargetFactoryBean;
import com.mileren.analytics_xtreme.spark.SparkHiveBatchDataSourceFactoryBean;
import com.mileren.analytics_xtreme.spark.SparkHiveBatchDataTargetFactoryBean;
import com.mileren.analytics_xtreme.spi.BatchDataSource;
import com.mileren.analytics_xtreme.spi.BatchDataTarget;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.insightedge.spark.SparkSessionProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BatchStoresTest {

    /**
     * Schema handed to every feed call; its fixed properties id, symbol and dt match, in order,
     * the columns of each table the target tests create.
     */
    private static final SpaceTypeDescriptor TRADE = new SpaceTypeDescriptorBuilder("Trade").idProperty("id", false)
            .addFixedProperty("id", Integer.class).addFixedProperty("symbol", String.class).addFixedProperty("dt", String.class).create();
    /**
     * Passed to every Spark-backed factory bean, so all of them work from this one provider rather
     * than one each.
     */
    private static final SparkSessionProvider SPARK = new SparkSessionProvider();
    /**
     * Rows handed to streaming consumers. It is copy-on-write because Collect may add to it from
     * Spark's threads while the test thread reads it. It is static so that Collect, which is
     * Serializable, reaches it without holding a reference.
     */
    private static final List<Object[]> STREAMED = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void loadDriver() throws Exception {
        // Loading the class by name runs its static initializer, where a JDBC driver
        // conventionally registers itself with DriverManager; the jdbc:spark:local connections
        // below rely on this having happened.
        Class.forName("standins.SparkJdbcDriver");
    }

    private static List<SpaceDocument> trades() {
        List<SpaceDocument> trades = new ArrayList<>();
        for (int id = 1; id <= 3; id++) {
            // Builds ids 1 to 3, where symbol is B only for id 2 and dt is d plus id mod 2. The
            // rows read back are therefore 1,A,d1, 2,B,d0 and 3,A,d1, with two distinct dt values.
            trades.add(new SpaceDocument("Trade").setProperty("id", id).setProperty("symbol", id == 2 ? "B" : "A").setProperty("dt", "d" + (id % 2)));
        }
        return trades;
    }

    /**
     * Opens a fresh connection per query and flattens each result row into one comma-joined string
     * of its columns in order; String.valueOf turns a SQL NULL into the text null. Row order is
     * whatever the query gives, so callers add ORDER BY.
     */
    private static List<String> sql(String url, String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url); ResultSet result = connection.createStatement().executeQuery(query)) {
            while (result.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.add(String.valueOf(result.getObject(i)));
                }
                rows.add(String.join(",", row));
            }
        }
        return rows;
    }

    /**
     * Each statement gets its own connection, so created tables must outlive a single connection;
     * this is why the H2 URL below keeps its database alive.
     */
    private static void execute(String url, String statement) throws Exception {
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().execute(statement);
        }
    }

    /**
     * Sorts the joined rows as strings so results can be compared without ORDER BY; the sort is
     * lexicographic, so a row 10 would come before a row 2.
     */
    private static List<String> rows(Collection<Object[]> rows) {
        return rows.stream().map(row -> java.util.Arrays.stream(row).map(String::valueOf).collect(Collectors.joining(",")))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void jdbcTargetInsertsIntoPlainAndPartitionedTables() throws Exception {
        String url = "jdbc:spark:local";
        execute(url, "CREATE TABLE jdbc_plain (id INT, symbol STRING, dt STRING) USING parquet");
        execute(url, "CREATE TABLE jdbc_partitioned (id INT, symbol STRING, dt STRING) USING parquet PARTITIONED BY (dt)");

        JdbcBatchDataTargetFactoryBean plain = new JdbcBatchDataTargetFactoryBean();
        plain.setConnectionString(url);
        plain.getObject().feed(trades(), "jdbc_plain", TRADE);
        assertEquals(List.of("1,A,d1", "2,B,d0", "3,A,d1"), sql(url, "SELECT * FROM jdbc_plain ORDER BY id"));

        JdbcBatchDataTargetFactoryBean partitioned = new JdbcBatchDataTargetFactoryBean();
        partitioned.setConnectionString(url);
        // Names dt as the partition column; the last assertion expects getPartitionColumns to give
        // it back unchanged.
        partitioned.setPartitionColumns(new String[]{"dt"});
        BatchDataTarget target = partitioned.getObject();
        target.feed(trades(), "jdbc_partitioned", TRADE);
        assertEquals(List.of("1,A,d1", "2,B,d0", "3,A,d1"), sql(url, "SELECT id, symbol, dt FROM jdbc_partitioned ORDER BY id"));
        // Ids 1 and 3 share d1 and id 2 has d0, so the three rows make exactly two partitions.
        assertEquals(List.of("dt=d0", "dt=d1"), sql(url, "SHOW PARTITIONS jdbc_partitioned"));
        assertEquals(List.of("dt"), List.of(target.getPartitionColumns()));
    }

    @Test
    void sparkTargetsWriteFilesAndInsertIntoTables() throws Exception {
        String url = "jdbc:spark:local";
        // The json subfolder is only resolved here, not created, so it first exists when the first
        // feed writes to it.
        String folder = Files.createTempDirectory("trades").resolve("json").toString();
        execute(url, "CREATE TABLE spark_files (id INT, symbol STRING, dt STRING) USING parquet");
        SparkBatchDataTargetFactoryBean files = new SparkBatchDataTargetFactoryBean();
        files.setSparkSessionProvider(SPARK);
        files.setFormat("json");
        files.setMode("append");
        files.setOptions(Map.of("path", folder));
        files.getObject().feed(trades(), "spark_files", TRADE);
        // Append mode keeps the first batch: three rows, then the one-row sublist holding id 1.
        // The folder therefore holds four rows, and id 1 appears twice in the expected list.
        files.getObject().feed(trades().subList(0, 1), "spark_files", TRADE);
        // json.`path` is Spark SQL's syntax for querying files directly, so this reads what was
        // written to the folder rather than the spark_files table.
        assertEquals(List.of("1,A,d1", "1,A,d1", "2,B,d0", "3,A,d1"),
                sql(url, "SELECT id, symbol, dt FROM json.`" + folder + "` ORDER BY id"));

        execute(url, "CREATE TABLE spark_hive (id INT, symbol STRING, dt STRING) USING parquet");
        SparkHiveBatchDataTargetFactoryBean hive = new SparkHiveBatchDataTargetFactoryBean();
        hive.setSparkSessionProvider(SPARK);
        // The hive target gets no format or options; the rows are expected in the spark_hive table
        // created just above through the JDBC URL.
        hive.getObject().feed(trades(), "spark_hive", TRADE);
        assertEquals(List.of("1,A,d1", "2,B,d0", "3,A,d1"), sql(url, "SELECT * FROM spark_hive ORDER BY id"));
    }

    @Test
    void logEndpointLogsFeedsAndAnswersNoRows() {
        LogBatchDataEndpoint log = new LogBatchDataEndpoint();
        log.feed(trades(), "trades", TRADE);
        // Both lookups come back empty even though trades were just fed to the endpoint.
        assertTrue(log.query("SELECT * FROM trades", "trades").isEmpty());
        assertTrue(log.joinQuery("SELECT * FROM a JOIN b ON a.id = b.id").isEmpty());
        // The consumer adds a called marker only if it is invoked, so the next check passes only
        // if the streaming query never calls it.
        log.query("SELECT * FROM trades", "trades", rows -> STREAMED.add(new Object[]{"called"}));
        assertTrue(STREAMED.stream().noneMatch(row -> "called".equals(row[0])));
    }

    @Test
    void jdbcSourceQueriesJoinsAndStreams() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after each execute closes its
        // connection, so the tables created here still exist for the source.
        String url = "jdbc:h2:mem:batch;DB_CLOSE_DELAY=-1";
        execute(url, "CREATE TABLE trades (id INT, symbol VARCHAR(10), ts TIMESTAMP)");
        execute(url, "CREATE TABLE symbols (symbol VARCHAR(10), name VARCHAR(20))");
        execute(url, "INSERT INTO trades VALUES (1, 'A', TIMESTAMP '2020-01-01 10:00:00'), (2, 'B', TIMESTAMP '2020-01-02 10:00:00')");
        execute(url, "INSERT INTO symbols VALUES ('A', 'Acme'), ('B', 'Bolt')");
        JdbcBatchDataSourceFactoryBean factory = new JdbcBatchDataSourceFactoryBean();
        factory.setConnectionString(url);
        BatchDataSource source = factory.getObject();

        List<Object[]> rows = new ArrayList<>(source.query("SELECT id, ts FROM trades WHERE id = 2", "trades"));
        assertEquals(Timestamp.from(java.time.Instant.parse("2020-01-02T10:00:00Z")), rows.get(0)[1]);
        // rows() sorts the results, so the check holds whatever order the join returns.
        assertEquals(List.of("1,Acme", "2,Bolt"), rows(source.joinQuery(
                "SELECT t.id, s.name FROM trades t JOIN symbols s ON t.symbol = s.symbol")));
        List<String> streamed = new ArrayList<>();
        // The streaming variant hands the consumer an iterator over the result; ORDER BY fixes the
        // expected order of 1 then 2.
        source.query("SELECT id FROM trades ORDER BY id", "trades", iterator -> {
            while (iterator.hasNext()) {
                streamed.add(String.valueOf(iterator.next()[0]));
            }
        });
        assertEquals(List.of("1", "2"), streamed);

        factory = new JdbcBatchDataSourceFactoryBean();
        // LAZY_QUERY_EXECUTION makes H2 compute rows as they are fetched. The consumer therefore
        // gets row 1 (10 / (2 - 1) = 10) before row 2 divides by zero.
        factory.setConnectionString(url + ";LAZY_QUERY_EXECUTION=TRUE");
        BatchDataSource lazy = factory.getObject();
        streamed.clear();
        // The SQL error raised partway through iteration reaches the caller as a RuntimeException
        // thrown out of query.
        assertThrows(RuntimeException.class, () -> lazy.query("SELECT 10 / (2 - id) FROM trades", "trades", iterator -> {
            while (iterator.hasNext()) {
                streamed.add(String.valueOf(iterator.next()[0]));
            }
        }));
        // Only the row read before the failure was kept, which shows that rows reach the consumer
        // one at a time and not after the whole result is built.
        assertEquals(List.of("10"), streamed);
    }

    /** Collects each row it is handed, on whichever thread Spark runs it. */
    static class Collect implements Consumer<Iterator<Object[]>>, Serializable {
        @Override
        public void accept(Iterator<Object[]> rows) {
            // Adds the arrays as handed over, without copying; going through the static list works
            // only when Spark runs the consumer in the test's JVM.
            rows.forEachRemaining(STREAMED::add);
        }
    }

    @Test
    void sparkSourcesQueryFilesAsViewsAndTheSessionsTables() throws Exception {
        String folder = Files.createTempDirectory("symbols").toString();
        // One JSON object per line, the layout Spark's json reader expects by default; the two
        // objects give the two rows of symbols.
        Files.writeString(java.nio.file.Paths.get(folder, "part.json"), "{\"symbol\":\"A\",\"name\":\"Acme\"}\n{\"symbol\":\"B\",\"name\":\"Bolt\"}\n");
        StructType schema = DataTypes.createStructType(new org.apache.spark.sql.types.StructField[]{
                DataTypes.createStructField("symbol", DataTypes.StringType, true), DataTypes.createStructField("name", DataTypes.StringType, true)});
        SparkBatchDataSourceFactoryBean files = new SparkBatchDataSourceFactoryBean();
        files.setSparkSessionProvider(SPARK);
        files.setFormat("json");
        // no_options has a schema but no entry in the options map; only symbols, which has a path
        // option, is queried here.
        files.setTableNameToSchema(Map.of("symbols", schema, "no_options", schema));
        files.setTableNameToOptions(Map.of("symbols", Map.of("path", folder)));
        // Of A and B only A matches, so the single name Acme comes back.
        assertEquals(List.of("Acme"), rows(files.getObject().query("SELECT name FROM symbols WHERE symbol = 'A'", "symbols")));

        // The table is created and filled through jdbc:spark:local but queried below through the
        // source built on SPARK; the checks expect both to see the same table.
        execute("jdbc:spark:local", "CREATE TABLE hive_trades (id INT, symbol STRING) USING parquet");
        execute("jdbc:spark:local", "INSERT INTO hive_trades VALUES (1, 'A'), (2, 'B')");
        SparkHiveBatchDataSourceFactoryBean hive = new SparkHiveBatchDataSourceFactoryBean();
        hive.setSparkSessionProvider(SPARK);
        BatchDataSource source = hive.getObject();
        assertEquals(List.of("2,B"), rows(source.query("SELECT * FROM hive_trades WHERE id = 2", "hive_trades")));
        // Drops rows that other tests may have left, since test order is not fixed and the list is
        // static.
        STREAMED.clear();
        source.query("SELECT id FROM hive_trades", "hive_trades", new Collect());
        // Each streamed row is a one-element array holding the id, and rows() sorts them, so the
        // order in which Spark streams them does not matter.
        assertEquals(List.of("1", "2"), rows(STREAMED));
    }
}
