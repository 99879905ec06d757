/*
 * Checks queries through the InsightEdge JDBC driver against a speed space and an H2 batch store.
 * The speed space holds the last hour of Purchase and Refund documents, and the batch store holds
 * older ones. Each result is compared with the same query on a third space that holds every
 * document. writeBothLayers runs once and fills all three stores. Each connection to the speed
 * space gets its own configuration whose listener appends to the shared reports list, so
 * assertSameAsOneStore clears that list and expects exactly one report per query.
 */
package com.mileren.jdbc;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.analytics_xtreme.AnalyticsXtremeService;
import com.mileren.analytics_xtreme.AnalyticsXtremeStatistics;
import com.mileren.analytics_xtreme.DataLifecyclePolicy;
import com.mileren.analytics_xtreme.QueryExecutionReport;
import com.mileren.analytics_xtreme.jdbc.JdbcBatchDataSource;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.openspaces.remoting.ServiceExporter;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Purchases and refunds of the last hour are in a space, older ones in a batch store (an H2
 * database); a second space holds all of them, to compare with.
 */
class AnalyticsXtremeQueryTest {

    /**
     * Truncated to whole seconds, so every stored ts and every literal from time() has no fraction
     * of a second.
     */
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    /**
     * Shared by all tests and filled by each configuration's listener.
     */
    private static final List<QueryExecutionReport> reports = new ArrayList<>();
    /**
     * Set as com.mileren.home before the spaces start, and later searched for the log files.
     */
    @TempDir
    static Path home;
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection closes, so
     * the rows written here remain for the batch data sources.
     */
    private static final String BATCH_STORE = "jdbc:h2:mem:ax-batch;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void writeBothLayers() throws Exception {
        System.setProperty("com.mileren.home", home.toString());
        GigaSpace speed = new GigaSpaceConfigurer(new UrlSpaceConfigurer("/./ax-speed")).create();
        GigaSpace all = new GigaSpaceConfigurer(new UrlSpaceConfigurer("/./ax-all")).create();
        Connection batch = DriverManager.getConnection(BATCH_STORE);
        // Both types get the same properties in both spaces and the same columns in H2, so one
        // query reads the same shape from every store.
        for (String type : new String[]{"Purchase", "Refund"}) {
            for (GigaSpace space : new GigaSpace[]{speed, all}) {
                space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder(type).idProperty("id", false)
                        .addFixedProperty("id", Integer.class).addFixedProperty("customerId", Integer.class)
                        .addFixedProperty("amount", Double.class).addFixedProperty("ts", Timestamp.class)
                        .addFixedProperty("fee", BigDecimal.class).create());
            }
            batch.createStatement().execute("CREATE TABLE " + type + " (id INT, customerId INT, amount DOUBLE, ts TIMESTAMP, fee DECIMAL(10, 1))");
        }
        // ids 0-5 minutes ago, 6-11 days ago; a refund for every even id; id 4 has no customer
        for (int i = 0; i < 12; i++) {
            // Id 2 is 120 seconds old and lands in the speed layer; id 7 is 7 days old and lands
            // in H2.
            Timestamp ts = Timestamp.from(NOW.minusSeconds(i < 6 ? 60 * i : 86400L * i));
            for (String type : i % 2 == 0 ? new String[]{"Purchase", "Refund"} : new String[]{"Purchase"}) {
                // Purchase id 3 has amount 40.0, and Refund id 2 has amount 3.0.
                double amount = (type.equals("Refund") ? 1.0 : 10.0) * (i + 1);
                // Customers cycle 0, 1, 2 by id.
                Integer customerId = i == 4 ? null : i % 3;
                SpaceDocument document = new SpaceDocument(type).setProperty("id", i).setProperty("customerId", customerId)
                        .setProperty("amount", amount).setProperty("ts", ts).setProperty("fee", BigDecimal.valueOf(i, 1));
                all.write(document);
                if (i < 6) {
                    speed.write(document);
                } else {
                    batch.createStatement().execute("INSERT INTO " + type + " VALUES (" + i + ", " + customerId + ", " + amount + ", TIMESTAMP '" + ts + "', " + BigDecimal.valueOf(i, 1) + ")");
                }
            }
        }
    }

    /** A configuration of its own for each connection, which closes its batch data sources. */
    private static Properties properties() {
        // With a one-hour speed period on ts, ids 0 to 5 (at most five minutes old) belong to the
        // speed layer and ids 6 to 11 to the batch layer.
        List<DataLifecyclePolicy> policies = new ArrayList<>();
        for (String type : new String[]{"Purchase", "Refund"}) {
            policies.add(new DataLifecyclePolicy.Builder().typeName(type).timeColumn("ts").speedPeriod("PT1H")
                    .batchDataSource(new JdbcBatchDataSource.Builder().connectionString(BATCH_STORE).build()).build());
        }
        Properties properties = new Properties();
        properties.put("analyticsXtreme.config", new AnalyticsXtremeConfiguration.Builder().policies(policies)
                .verbose(true).listener(reports::add).build());
        return properties;
    }

    private static List<String> query(String space, Properties info, String sql) throws SQLException {
        // lex=JAVA makes Calcite read identifiers with its JAVA lexical policy, so mixed-case
        // names such as customerId match as written.
        try (Connection connection = DriverManager.getConnection("jdbc:insightedge:spaceName=" + space + ";lex=JAVA", info)) {
            return DriverTest.rows(connection.createStatement().executeQuery(sql));
        }
    }

    /** Runs the query on both layers and on the store of all rows, and returns the report. */
    private static QueryExecutionReport assertSameAsOneStore(String sql) throws SQLException {
        reports.clear();
        List<String> rows = query("ax-speed", properties(), sql);
        // The store of all rows is queried without a configuration, so only the speed-space query
        // adds a report.
        assertEquals(query("ax-all", new Properties(), sql), rows, sql);
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    private static String time(long secondsAgo) {
        return "TIMESTAMP '" + Timestamp.from(NOW.minusSeconds(secondsAgo)) + "'";
    }

    @Test
    void queriesTheLayersTheTimeRangeNeeds() throws Exception {
        // Rows newer than 150 seconds are ids 0, 1 and 2, all in the speed layer, so the batch
        // layer is never queried.
        QueryExecutionReport speedOnly = assertSameAsOneStore("SELECT id FROM Purchase WHERE ts > " + time(150) + " ORDER BY id");
        assertNotNull(speedOnly.getSpeedLayerReport());
        assertNull(speedOnly.getBatchLayerReport());
        // Two hours ago is older than any speed row, so only ids 6 to 11 in the batch layer can
        // match.
        QueryExecutionReport batchOnly = assertSameAsOneStore("SELECT id FROM Purchase WHERE ts < " + time(7200) + " ORDER BY id");
        assertNull(batchOnly.getSpeedLayerReport());
        assertNotNull(batchOnly.getBatchLayerReport());
        // Nine days back reaches ids 0 to 8, and amount > 30 leaves ids 3, 4 and 5 from the speed
        // layer and 6, 7 and 8 from the batch layer.
        QueryExecutionReport both = assertSameAsOneStore("SELECT id FROM Purchase WHERE amount > 30 AND ts > " + time(9 * 86400) + " ORDER BY id");
        assertNotNull(both.getSpeedLayerReport());
        assertNotNull(both.getBatchLayerReport());
        // Only the result is compared here; which layers are queried is not checked.
        assertSameAsOneStore("SELECT id FROM Purchase WHERE ts LIKE '2020%'");
    }

    @Test
    void mergesBothLayersAsOneStoreWould() throws Exception {
        // Every aggregate has to combine 6 speed rows and 6 batch rows into one result.
        assertSameAsOneStore("SELECT COUNT(*), COUNT(amount), SUM(amount), MIN(amount), MAX(amount), AVG(amount) FROM Purchase");
        // Id 4 has no customer, so the grouping includes a null group.
        assertSameAsOneStore("SELECT customerId, MIN(amount), AVG(amount), COUNT(*), SUM(amount), MAX(amount) FROM Purchase GROUP BY customerId ORDER BY customerId");
        // The four largest amounts are ids 11, 10, 9 and 8, all from the batch layer.
        assertSameAsOneStore("SELECT id, amount FROM Purchase ORDER BY amount DESC LIMIT 4");
        // The five smallest amounts above id 2 are ids 3, 4 and 5 from the speed layer and ids 6
        // and 7 from the batch layer.
        assertSameAsOneStore("SELECT id, amount FROM Purchase WHERE id > 2 ORDER BY amount LIMIT 5");
        assertSameAsOneStore("SELECT * FROM Purchase ORDER BY ts");
        // the speed layer's one row sorts between batch rows
        assertSameAsOneStore("SELECT id, customerId FROM Purchase WHERE id = 2 OR id > 5 ORDER BY customerId, id");
        assertSameAsOneStore("SELECT id, customerId FROM Purchase ORDER BY customerId DESC, id");
        assertSameAsOneStore("SELECT customerId, id, COUNT(*) FROM Purchase GROUP BY customerId, id ORDER BY customerId, id");
        // no speed row matches, so its SUM is null
        assertSameAsOneStore("SELECT SUM(amount) FROM Purchase WHERE amount > 65");
        // Fees 0.0 to 1.1 sum to 6.6 as a DECIMAL.
        assertSameAsOneStore("SELECT SUM(fee) FROM Purchase");
    }

    @Test
    void joinsTwoPolicyTypesOverBothLayers() throws Exception {
        // Refunds exist for even ids, so the result is ids 2, 4, 6, 8 and 10. The batch query must
        // name both tables, which shows the join reached the batch layer as one query.
        QueryExecutionReport report = assertSameAsOneStore("SELECT p.id, r.amount FROM Purchase p JOIN Refund r ON p.id = r.id WHERE p.amount > 20 ORDER BY p.id");
        assertTrue(report.getBatchLayerReport().getQuery().contains("FROM Refund,Purchase"), report.toString());
    }

    @Test
    void reportsEachQueryToTheListenerAndTheVerboseLogs() throws Exception {
        // Customer 1 has ids 1, 7 and 10: one speed row and two batch rows.
        String sql = "SELECT COUNT(*) FROM Purchase WHERE customerId = 1";
        QueryExecutionReport report = assertSameAsOneStore(sql);
        assertEquals(sql, report.getSql());
        assertTrue(report.getSpeedLayerReport().getQuery().contains("(customerId=1)"), report.toString());
        // The batch query keeps the original query and adds a condition on ts that bounds it to
        // the batch period.
        assertTrue(report.getBatchLayerReport().getQuery().startsWith("SELECT COUNT(*) FROM Purchase WHERE ts < "), report.toString());
        assertNotNull(report.getSpeedLayerReport().getDuration());
        assertNotNull(report.getBatchLayerReport().getDuration());

        // Both logs are written under com.mileren.home, which points at the temporary directory.
        assertTrue(Files.readString(home.resolve("logs/analytics_xtreme.log")).contains(report.getBatchLayerReport().getQuery()));
        assertTrue(Files.readString(home.resolve("logs/analytics_xtreme.csv")).contains("\"" + sql + "\""));
        // The statistics are read as a table through a connection to the speed space.
        List<String> stats = query("ax-speed", properties(), "SELECT originalQuery, batchQuery FROM AnalyticsXtremeQueryStats WHERE batchDuration >= 0");
        assertTrue(stats.contains(sql + " " + report.getBatchLayerReport().getQuery()), stats.toString());
    }

    @Test
    void enabledWithoutConfigurationFailsTheConnection() {
        // This space gets no AnalyticsXtreme service at all.
        new GigaSpaceConfigurer(new UrlSpaceConfigurer("/./ax-none")).create();
        GigaSpace unconfigured = new GigaSpaceConfigurer(new UrlSpaceConfigurer("/./ax-unconfigured")).create();
        // The exported service returns a null configuration, which is the second way a connection
        // must be refused.
        new ServiceExporter(unconfigured, List.of(new AnalyticsXtremeService() {
            @Override
            public AnalyticsXtremeConfiguration getConfiguration() {
                return null;
            }

            @Override
            public Map<Integer, AnalyticsXtremeStatistics> getStatistics() {
                return Map.of();
            }
        }));
        // no AnalyticsXtreme service in the space, and one without a configuration
        assertThrows(RuntimeException.class, () -> DriverManager.getConnection("jdbc:insightedge:spaceName=ax-none;analyticsXtreme.enabled=true"));
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> DriverManager.getConnection("jdbc:insightedge:spaceName=ax-unconfigured;analyticsXtreme.enabled=true"));
        assertEquals("AnalyticsXtreme is enabled but no configuration was found", refused.getMessage());
    }
}
