/*
 * Tests the batch index unit against tables in the batch store. table creates a fresh partitioned
 * table on each call and fills it row by row. start brings up a type's space unit once, then an
 * index unit under a name of its own, setting the names as system properties before each host
 * builds its context. Most tests share one back-filled table of four rows, created and indexed in
 * @BeforeAll. The per-class lifecycle keeps that table, its hosts and the fixed now instant for
 * every test. partitions turns an index query into the sorted set of dt values it returns, and
 * @AfterAll closes every host and clears every property the tests set.
 */
package com.mileren.examples;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.analytics_xtreme.DataLifecyclePolicy;
import com.mileren.analytics_xtreme.QueryExecutionReport;
import com.mileren.analytics_xtreme.batch_index.BatchIndexPolicy;
import com.mileren.analytics_xtreme.batch_index.IndexState;
import com.mileren.analytics_xtreme.batch_index.service.BatchIndexService;
import com.mileren.analytics_xtreme.batch_index.service.BatchPartitionValues;
import com.mileren.analytics_xtreme.batch_index.service.QueryOperator;
import com.mileren.analytics_xtreme.batch_index.service.ValueDistributionInfo;
import com.mileren.analytics_xtreme.batch_index.service.ValueDistributionInfoImpl;
import com.mileren.analytics_xtreme.batch_index.statistics.IndexTableInfoDocument;
import com.mileren.analytics_xtreme.internal.LogBatchDataEndpoint;
import com.mileren.analytics_xtreme.internal.TimeProvider;
import com.mileren.analytics_xtreme.jdbc.JdbcBatchDataSource;
import com.mileren.analytics_xtreme.jdbc.JdbcBatchDataTarget;
import com.mileren.analytics_xtreme.server.AnalyticsXtremeManagerFactory;
import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import com.mileren.metrics.Gauge;
import com.mileren.metrics.Metric;
import com.mileren.server.space.suspend.SuspendType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.cluster.ClusterInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BatchIndexTest {

    /**
     * Static counter that names each table IndexedTrade1, IndexedTrade2 and so on, so no two tests
     * share rows.
     */
    private static int types;
    private final List<ProcessingUnitHost> hosts = new ArrayList<>();
    /**
     * Fixed when the instance is created; all row timestamps and query windows are measured from
     * it.
     */
    private final Instant now = Instant.now();
    private String backFilled;
    private ProcessingUnitHost backFilledIndex;

    private static void batchStore(String statement) throws Exception {
        // Each statement runs on a connection of its own, closed right after.
        try (Connection connection = DriverManager.getConnection("jdbc:spark:local")) {
            connection.createStatement().execute(statement);
        }
    }

    /** A batch-store table of trades, with (symbol, dt, minutes ago or instant) rows. */
    private String table(Object[]... rows) throws Exception {
        // Loads the driver before the first connection is asked for.
        Class.forName("standins.SparkJdbcDriver");
        String type = "IndexedTrade" + (++types);
        batchStore("CREATE TABLE " + type + " (id INT, symbol STRING, ts TIMESTAMP, dt STRING) USING parquet PARTITIONED BY (dt)");
        for (int i = 0; i < rows.length; i++) {
            // Row i gets id i, its symbol and dt partition, and a timestamp that is NULL, the
            // given instant, or now minus the given minutes. For example, {"B", "dB", 20} at
            // position 1 inserts id 1, 'B' and a timestamp 20 minutes before now into partition dt
            // = 'dB'.
            batchStore("INSERT INTO " + type + " PARTITION (dt = '" + rows[i][1] + "') VALUES (" + i + ", '" + rows[i][0] + "', " + (rows[i][2] == null ? "NULL)"
                    : "TIMESTAMP '" + Timestamp.from(rows[i][2] instanceof Instant ? (Instant) rows[i][2] : now.minus(Duration.ofMinutes((Integer) rows[i][2]))) + "')"));
        }
        return type;
    }

    /** Starts the AnalyticsXtreme unit of the type, then an index unit of its own. */
    private ProcessingUnitHost start(String type, String index) {
        // All three properties are set before any host is created, since each constructor builds
        // its context at once.
        System.setProperty("ax.type", type);
        System.setProperty("ax.space", type + "-ax");
        System.setProperty("ax.index.space", type + "-index");
        // A type's space unit is started only once, found by its space name, so a second index for
        // the same type reuses the running one.
        if (hosts.stream().noneMatch(h -> h.getContext().getBean(GigaSpace.class).getSpaceName().equals(type + "-ax"))) {
            hosts.add(new ProcessingUnitHost("analytics-xtreme-pu.xml", new ClusterInfo(null, type + "-ax", 1, null)));
        }
        // The index space name is then replaced with the caller's, which lets two index units
        // serve one type.
        System.setProperty("ax.index.space", index);
        // The index unit is added after the space unit, so for a new type the space unit is the
        // second-to-last host.
        ProcessingUnitHost host = new ProcessingUnitHost("batch-index-pu.xml", new ClusterInfo(null, index, 1, null));
        hosts.add(host);
        return host;
    }

    private static BatchIndexService index(ProcessingUnitHost host) {
        return BatchIndexService.proxy(host.getContext().getBean(GigaSpace.class));
    }

    private Set<String> partitions(ProcessingUnitHost host, String type, String value, QueryOperator operator, Instant from) {
        Set<String> partitions = new TreeSet<>();
        // The window runs from the given instant to the fixed now. The TreeSet drops duplicate
        // partitions and sorts them.
        for (BatchPartitionValues values : index(host).queryIndex(type, "symbol", value, operator, from, now)) {
            partitions.add((String) values.getValues().get("dt"));
        }
        return partitions;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows 30 seconds in 100 ms steps, then asserts one last time.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @BeforeAll
    void backFill() throws Exception {
        // Rows 0 to 3: A in dA, 30 minutes old; B in dB, 20; C in dC, 10; and A in dA2, 5.
        backFilled = table(new Object[]{"A", "dA", 30}, new Object[]{"B", "dB", 20}, new Object[]{"C", "dC", 10}, new Object[]{"A", "dA2", 5});
        backFilledIndex = start(backFilled, backFilled + "-index");
        // No test may run until the table's symbol index reports valid.
        await(() -> index(backFilledIndex).isValid(backFilled, "symbol"));
    }

    @AfterAll
    void stop() {
        hosts.forEach(ProcessingUnitHost::close);
        // Clears every property any test sets, including those only single tests use.
        for (String property : new String[]{"ax.type", "ax.space", "ax.index.space", "analyticsXtreme.batchIndex.evictionBuffer",
                "com.mileren.batch.index.static.threshold", "com.mileren.batch.index.disable.eviction"}) {
            System.clearProperty(property);
        }
    }

    @Test
    void backFillLoadsTheIndexedPeriodAndMarksTheIndexInitialized() {
        // The table's info document is read by id from the index unit's space.
        IndexTableInfoDocument info = backFilledIndex.getContext().getBean(GigaSpace.class).readById(IndexTableInfoDocument.getIdQuery(backFilled));
        assertEquals(IndexState.Initialized, info.getInitializationStatus().get("symbol"));
        // Within the last two hours, A lies in dA and dA2.
        assertEquals(Set.of("dA", "dA2"), partitions(backFilledIndex, backFilled, "A", QueryOperator.EQUAL, now.minusSeconds(7200)));
        // All four loaded partitions are current.
        assertEquals(4, info.getCurrentPartitions().size());
    }

    @Test
    void queryReturnsThePartitionsThatCanHoldMatches() {
        Instant hour = now.minusSeconds(3600);
        // B sits only in dB.
        assertEquals(Set.of("dB"), partitions(backFilledIndex, backFilled, "B", QueryOperator.EQUAL, hour));
        // The symbols above A are B and C, so the result is dB and dC.
        assertEquals(Set.of("dB", "dC"), partitions(backFilledIndex, backFilled, "A", QueryOperator.GREATER_THAN, hour));
        // B or above gives the same two partitions.
        assertEquals(Set.of("dB", "dC"), partitions(backFilledIndex, backFilled, "B", QueryOperator.GREATER_EQUAL, hour));
        // Only A lies below B, in dA and dA2.
        assertEquals(Set.of("dA", "dA2"), partitions(backFilledIndex, backFilled, "B", QueryOperator.LESS_THAN, hour));
        // B or below adds dB to those.
        assertEquals(Set.of("dA", "dA2", "dB"), partitions(backFilledIndex, backFilled, "B", QueryOperator.LESS_EQUAL, hour));
        // With a ten-minute window only dA2, five minutes old, remains; dA at thirty minutes falls
        // outside it.
        assertEquals(Set.of("dA2"), partitions(backFilledIndex, backFilled, "A", QueryOperator.EQUAL, now.minusSeconds(600)));
    }

    @Test
    void feedAddsEntriesUnderTheirTimeSlice() throws Exception {
        // The new table starts with a single row, with no timestamp, in partition dN.
        String type = table(new Object[]{"N", "dN", null});
        ProcessingUnitHost indexHost = start(type, type + "-index");
        await(() -> index(indexHost).isValid(type, "symbol"));
        // start adds the space unit before the index unit, so it is second from the end.
        ProcessingUnitHost ax = hosts.get(hosts.size() - 2);
        GigaSpace space = ax.getContext().getBean(GigaSpace.class);
        // The type is registered in the space unit so that a document of it can be written there.
        space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder(type).idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("symbol", String.class)
                .addFixedProperty("ts", Timestamp.class).addFixedProperty("dt", String.class).create());
        // Two minutes before now, inside the one-hour window queried below.
        Instant fed = now.minusSeconds(120);
        space.write(new SpaceDocument(type).setProperty("id", 1).setProperty("symbol", "F").setProperty("ts", Timestamp.from(fed)).setProperty("dt", "dF"));
        // Going primary starts the feed, and its effect on the index is awaited below.
        ax.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);

        await(() -> !partitions(indexHost, type, "F", QueryOperator.EQUAL, now.minusSeconds(3600)).isEmpty());
        assertEquals(Set.of("dF"), partitions(indexHost, type, "F", QueryOperator.EQUAL, now.minusSeconds(3600)));
        // The slice is the fed timestamp cut down to a whole minute: an epoch second of 1000 gives
        // 1000 / 60 * 60 = 960.
        Instant slice = Instant.ofEpochSecond(fed.getEpochSecond() / 60 * 60);
        ValueDistributionInfo distribution = index(indexHost).getIndexValuesDistribution(type, "symbol").get("F");
        // Symbol F has exactly one partition, in that slice.
        assertEquals(Map.of(slice, 1), distribution.getPartitionsPerSlice());
        // The distribution must differ from an empty one.
        assertNotEquals(new ValueDistributionInfoImpl(), distribution);
    }

    @Test
    void slicesAreEvictedOnScheduleUnlessEvictionIsDisabled() throws Exception {
        // the static threshold is both the oldest slice loaded and the first one evicted
        Instant threshold = Instant.ofEpochSecond(now.minusSeconds(900).getEpochSecond() / 60 * 60);
        // OLD sits exactly on the threshold, a whole minute about fifteen minutes back, and NEW is
        // five minutes old.
        String type = table(new Object[]{"OLD", "dOld", threshold}, new Object[]{"NEW", "dNew", 5});
        // The zero eviction buffer applies to both index units started below.
        System.setProperty("analyticsXtreme.batchIndex.evictionBuffer", "PT0S");
        // The threshold is set only while the evicting unit is built and is cleared at once, so
        // the keeping unit starts without it.
        System.setProperty("com.mileren.batch.index.static.threshold", TimeProvider.of("yyyy-MM-dd_HH:mm:ss").format(threshold));
        ProcessingUnitHost evicting = start(type, type + "-evicting");
        System.clearProperty("com.mileren.batch.index.static.threshold");
        // Likewise, eviction is disabled only for the keeping unit.
        System.setProperty("com.mileren.batch.index.disable.eviction", "true");
        ProcessingUnitHost keeping = start(type, type + "-keeping");
        System.clearProperty("com.mileren.batch.index.disable.eviction");
        // Both indexes must be valid before anything is checked.
        await(() -> index(evicting).isValid(type, "symbol") && index(keeping).isValid(type, "symbol"));

        Instant hour = now.minusSeconds(3600);
        // At first the evicting index still has OLD in dOld.
        assertEquals(Set.of("dOld"), partitions(evicting, type, "OLD", QueryOperator.EQUAL, hour));
        // Waits just over a minute for an eviction to run.
        Thread.sleep(62000);
        // Afterwards OLD is gone from the evicting index, while NEW stays there and the keeping
        // index still has dOld.
        assertEquals(Set.of(), partitions(evicting, type, "OLD", QueryOperator.EQUAL, hour));
        assertEquals(Set.of("dNew"), partitions(evicting, type, "NEW", QueryOperator.EQUAL, hour));
        assertEquals(Set.of("dOld"), partitions(keeping, type, "OLD", QueryOperator.EQUAL, hour));
    }

    @Test
    void queriesAndStorageAreMeasured() throws Exception {
        // A temporary directory holding one 1234-byte file gives the storage gauge a known size.
        Path storage = Files.createTempDirectory("index-storage");
        Files.write(storage.resolve("data"), new byte[1234]);
        // Points the index unit's space at that directory.
        backFilledIndex.getContext().getBean(GigaSpace.class).getSpace().getCustomProperties().setProperty("index.storage.path", storage.toString());
        // A first query, so the hit gauge has a count to start from.
        partitions(backFilledIndex, backFilled, "C", QueryOperator.EQUAL, now.minusSeconds(3600));

        Map<String, Metric> metrics = backFilledIndex.getContainerContext().createBeanMetricManager("analytics_xtreme_batch_index").getMetrics();
        String prefix = "analytics_xtreme_batch_index_" + backFilled + ".symbol.";
        long hits = (Long) ((Gauge<?>) metrics.get(prefix + "total_hits")).getValue();
        partitions(backFilledIndex, backFilled, "C", QueryOperator.EQUAL, now.minusSeconds(3600));
        // The second query must add exactly one hit.
        assertEquals(hits + 1, ((Gauge<?>) metrics.get(prefix + "total_hits")).getValue());
        // C matches only dC, one of the four current partitions, and the gauge must read 75.0 for
        // that query.
        assertEquals(75.0, ((Gauge<?>) metrics.get(prefix + "last_query_efficiency")).getValue());
        assertTrue((Double) ((Gauge<?>) metrics.get(prefix + "average_query_efficiency")).getValue() > 0);
        // The gauge reports the 1234 bytes written above.
        assertEquals(1234L, ((Gauge<?>) metrics.get("analytics_xtreme_batch_index_storage_size")).getValue());
    }

    @Test
    void uninitializedIndexesAndTargetsWithoutPartitionsAreRefused() throws Exception {
        // No index is kept for price, so that column is not valid and a query on it returns
        // nothing.
        assertFalse(index(backFilledIndex).isValid(backFilled, "price"));
        assertTrue(index(backFilledIndex).queryIndex(backFilled, "price", 1.0, QueryOperator.EQUAL, now.minusSeconds(3600), now).isEmpty());
        // An unknown table counts zero partitions.
        assertEquals(0, index(backFilledIndex).getCurrentPartitionsCount("NoSuchTable"));

        // A policy whose JDBC target names no partition columns, but which has an index policy on
        // symbol, must make afterPropertiesSet throw NullPointerException.
        AnalyticsXtremeManagerFactory factory = new AnalyticsXtremeManagerFactory();
        factory.setConfig(new AnalyticsXtremeConfiguration.Builder().policies(List.of(new DataLifecyclePolicy.Builder()
                .typeName("Unpartitioned").timeColumn("ts").speedPeriod("PT1M").batchDataSource(new LogBatchDataEndpoint())
                .batchDataTarget(new JdbcBatchDataTarget.Builder().connectionString("jdbc:spark:local").build())
                .batchIndexSpaceName("nowhere").addBatchIndexPolicy(new BatchIndexPolicy("symbol", Duration.ofHours(1), Duration.ofMinutes(1), false))
                .build())).build());
        assertThrows(NullPointerException.class, factory::afterPropertiesSet);
    }

    private static List<Object> query(String url, Properties info, String sql) throws Exception {
        List<Object> rows = new ArrayList<>();
        // Opens a connection per query and collects the first column of each row.
        try (Connection connection = DriverManager.getConnection(url, info)) {
            ResultSet resultSet = connection.createStatement().executeQuery(sql);
            while (resultSet.next()) {
                rows.add(resultSet.getObject(1));
            }
        }
        return rows;
    }

    /** The JDBC driver with AnalyticsXtreme on, as the unit configures it and with an index policy given. */
    private Properties indexed(String column, List<QueryExecutionReport> reports) {
        // The policy sends queries on the back-filled table to the batch store, with a 20-second
        // speed period, dt as the partition column and an index policy for the given column. Every
        // query report is added to reports.
        Properties properties = new Properties();
        properties.put("analyticsXtreme.config", new AnalyticsXtremeConfiguration.Builder().listener(reports::add)
                .policies(List.of(new DataLifecyclePolicy.Builder().typeName(backFilled).timeColumn("ts").speedPeriod("PT20S")
                        .batchDataSource(new JdbcBatchDataSource.Builder().connectionString("jdbc:spark:local").build())
                        .batchDataTarget(new JdbcBatchDataTarget.Builder().connectionString("jdbc:spark:local").partitionColumns(new String[]{"dt"}).build())
                        .batchIndexSpaceName(backFilled + "-index")
                        .addBatchIndexPolicy(new BatchIndexPolicy(column, Duration.ofHours(1), Duration.ofMinutes(1), false)).build()))
                .build());
        return properties;
    }

    @Test
    void jdbcQueriesTakeTheUnitsConfigurationAndTheIndexedPartitions() throws Exception {
        // hosts.get(0) is the back-filled table's space unit, started first by backFill, and the
        // type is registered there before it is queried.
        hosts.get(0).getContext().getBean(GigaSpace.class).getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder(backFilled)
                .idProperty("id", false).addFixedProperty("id", Integer.class).addFixedProperty("symbol", String.class)
                .addFixedProperty("ts", Timestamp.class).addFixedProperty("dt", String.class).create());
        String url = "jdbc:insightedge:spaceName=" + backFilled + "-ax;lex=JAVA";
        // AnalyticsXtreme is switched on in the URL with no config passed, so the count takes the
        // unit's configuration and finds all four rows.
        assertEquals(List.of(4L), query(url + ";analyticsXtreme.enabled=true", new Properties(), "SELECT COUNT(*) FROM " + backFilled));

        List<QueryExecutionReport> reports = new ArrayList<>();
        // A 40-minute window takes in all four rows, since the oldest is 30 minutes old.
        String recent = " AND ts > TIMESTAMP '" + Timestamp.from(now.minusSeconds(2400)) + "' ORDER BY id";
        // Symbol A gives ids 0 and 3.
        assertEquals(List.of(0, 3), query(url, indexed("symbol", reports), "SELECT id FROM " + backFilled + " WHERE symbol = 'A'" + recent));
        String batchQuery = reports.get(0).getBatchLayerReport().getQuery();
        // The batch query is limited to the partitions the index names for A, dA and dA2, and
        // leaves dB out.
        assertTrue(batchQuery.contains(".dt='dA'") && batchQuery.contains(".dt='dA2'") && !batchQuery.contains(".dt='dB'"), batchQuery);
        // a comparison that no partition matches leaves the other side of an OR
        assertEquals(List.of(1), query(url, indexed("symbol", reports), "SELECT id FROM " + backFilled + " WHERE (symbol = 'Z' OR id = 1)" + recent));
        // an index not initialized yet is not used, so the batch layer reads every partition
        assertEquals(List.of(0), query(url, indexed("id", reports), "SELECT id FROM " + backFilled + " WHERE id = 0" + recent));
    }
}
