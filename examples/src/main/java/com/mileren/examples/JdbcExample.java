/*
 * Writes three customers and eight purchases into an embedded space named jdbc-example, then
 * queries it through the space's JDBC driver. Each result goes through print, which labels every
 * value with its column label. A second connection passes an AnalyticsXtremeConfiguration in its
 * Properties, so the same GROUP BY also counts four purchases one to four days old, held in an
 * in-memory H2 database; the listener prints each query report. The types must be registered
 * before the writes, and the H2 table must exist before the second connection opens.
 */
package com.mileren.examples;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.analytics_xtreme.DataLifecyclePolicy;
import com.mileren.analytics_xtreme.jdbc.JdbcBatchDataSource;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Properties;

/**
 * Runs SQL against a space through the JDBC driver: writes customers and purchases into an
 * embedded space, then prints the rows of a filtered and ordered select, an aggregate with GROUP
 * BY, a join and a prepared statement with parameters. Then, with AnalyticsXtreme, it sums the
 * purchases of the last hour in the space and the older ones in a batch store (an H2 database).
 */
public class JdbcExample {

    public static void main(String[] args) throws Exception {
        // The "/./" URL starts the space inside this JVM, under the name the JDBC URLs below refer
        // to.
        GigaSpace space = new GigaSpaceConfigurer(new UrlSpaceConfigurer("/./jdbc-example")).create();
        space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Customer").idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("name", String.class).create());
        space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Purchase").idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("customerId", Integer.class)
                .addFixedProperty("amount", Double.class).addFixedProperty("ts", Timestamp.class).create());
        String[] names = {"Ada", "Brian", "Chen"};
        for (int i = 0; i < names.length; i++) {
            space.write(new SpaceDocument("Customer").setProperty("id", i).setProperty("name", names[i]));
        }
        Instant now = Instant.now();
        // Purchase i belongs to customer i % 3, costs 10 × (i + 1) and is i minutes old, so all
        // eight lie within the last hour. For example, purchase 7 is customer 1's 80.0, seven
        // minutes old.
        for (int i = 0; i < 8; i++) {
            space.write(new SpaceDocument("Purchase").setProperty("id", i).setProperty("customerId", i % names.length)
                    .setProperty("amount", 10.0 * (i + 1)).setProperty("ts", Timestamp.from(now.minusSeconds(60 * i))));
        }

        try (Connection connection = DriverManager.getConnection("jdbc:insightedge:spaceName=jdbc-example;lex=JAVA")) {
            // Amounts above 30 are purchases 3 to 7; customer 2's purchase 5 drops out, leaving 7,
            // 6, 4 and 3 at 80, 70, 50 and 40.
            print(connection, "SELECT id, amount FROM Purchase WHERE amount > 30 AND customerId <> 2 ORDER BY amount DESC");
            // Customer 0 gets 3 purchases totalling 120 (10, 40 and 70), customer 1 gets 3
            // totalling 150, and customer 2 gets 2 totalling 90.
            print(connection, "SELECT customerId, COUNT(*) AS purchases, SUM(amount) AS total FROM Purchase GROUP BY customerId");
            // Each purchase joins its one customer, giving eight name and amount rows.
            print(connection, "SELECT c.name, p.amount FROM Customer c JOIN Purchase p ON c.id = p.customerId");
            String sql = "SELECT id, amount FROM Purchase WHERE customerId = ? AND amount >= ?";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // Parameters are numbered from 1. customerId = 1 with amount >= 40 matches
                // purchases 4 and 7, while purchase 1 at 20 fails the amount test.
                statement.setInt(1, 1);
                statement.setDouble(2, 40);
                // The label carries the parameter values, which the printed rows do not show.
                print(sql + " [1, 40.0]", statement.executeQuery());
            }
        }

        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the batch source reaches the same table later.
        String batchStore = "jdbc:h2:mem:jdbc-example;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(batchStore)) {
            connection.createStatement().execute("CREATE TABLE Purchase (id INT, customerId INT, amount DOUBLE, ts TIMESTAMP)");
            // Purchases 8 to 11 go to customers 2, 0, 1 and 2, cost 90 to 120, and are one to four
            // days old, all older than the one-hour speed period.
            for (int i = 8; i < 12; i++) {
                connection.createStatement().execute("INSERT INTO Purchase VALUES (" + i + ", " + i % names.length + ", " + 10.0 * (i + 1)
                        + ", TIMESTAMP '" + Timestamp.from(now.minusSeconds(86400 * (i - 7))) + "')");
            }
        }
        Properties properties = new Properties();
        // The policy names ts as Purchase's time column and PT1H, an ISO-8601 duration of one
        // hour, as the speed period, with the H2 database as the batch source.
        properties.put("analyticsXtreme.config", new AnalyticsXtremeConfiguration.Builder()
                .policies(List.of(new DataLifecyclePolicy.Builder().typeName("Purchase").timeColumn("ts").speedPeriod("PT1H")
                        .batchDataSource(new JdbcBatchDataSource.Builder().connectionString(batchStore).build()).build()))
                .listener(report -> System.out.println("  " + report)).build());
        try (Connection connection = DriverManager.getConnection("jdbc:insightedge:spaceName=jdbc-example;lex=JAVA", properties)) {
            // With the batch rows added, each customer reaches 4 purchases: customer 0 totals 220,
            // customer 1 totals 260 and customer 2 totals 300.
            print(connection, "SELECT customerId, COUNT(*) AS purchases, SUM(amount) AS total FROM Purchase GROUP BY customerId");
        }
    }

    private static void print(Connection connection, String sql) throws SQLException {
        print(sql, connection.createStatement().executeQuery(sql));
    }

    private static void print(String sql, ResultSet rows) throws SQLException {
        System.out.println(sql);
        // The column count is read once, before the rows are walked.
        int columns = rows.getMetaData().getColumnCount();
        while (rows.next()) {
            StringBuilder row = new StringBuilder("  ");
            for (int i = 1; i <= columns; i++) {
                // Column labels show aliases such as purchases and total. The comma goes between
                // values only, never after the last one.
                row.append(rows.getMetaData().getColumnLabel(i)).append('=').append(rows.getObject(i)).append(i < columns ? ", " : "");
            }
            System.out.println(row);
        }
        // Both callers hand their result set here, so it is closed once its rows are printed.
        rows.close();
    }
}
