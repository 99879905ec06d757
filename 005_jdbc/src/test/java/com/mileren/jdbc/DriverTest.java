/*
 * Runs SQL end to end through DriverManager against one embedded space that writeDocuments fills
 * once for every test. Each test opens a connection per query, with options added to the JDBC URL,
 * flattens the rows into space-separated strings with rows, and compares them with expected lists.
 * plan reads EXPLAIN PLAN output, so a test can tell whether a filter, sort, aggregate or join
 * became an InsightEdge node run by the space or was left to Calcite. The data is only read, so
 * the tests do not depend on their order.
 */
package com.mileren.jdbc;

import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.CannotFindSpaceException;
import org.openspaces.core.space.UrlSpaceConfigurer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs SQL through DriverManager against an embedded space of customers, their purchases and
 * profiles (a profile has its customer's id, so the two are routed alike).
 */
class DriverTest {

    /**
     * lex=JAVA is Calcite's Java lexical policy, under which unquoted names such as Purchase and
     * customerId keep their case, so most queries here need no quotes.
     */
    private static final String URL = "jdbc:insightedge:spaceName=jdbc-test;lex=JAVA";
    /**
     * Shared by all tests and written only in writeDocuments.
     */
    private static GigaSpace space;

    @BeforeAll
    static void writeDocuments() {
        // The embedded space the JDBC URLs reach as spaceName=jdbc-test.
        space = new GigaSpaceConfigurer(new UrlSpaceConfigurer("/./jdbc-test")).create();
        // The dotted type name is what lets the tests find the same table as "com.acme.Customer",
        // "com_acme_Customer" and plain Customer.
        space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder("com.acme.Customer").idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("name", String.class)
                .addFixedProperty("born", java.sql.Date.class).create());
        space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Purchase").idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("customerId", Integer.class)
                .addFixedProperty("amount", Double.class).create());
        space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Profile").idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("level", Integer.class).create());
        // The null fourth name makes COUNT(name) 3 where COUNT(*) is 4, and is the row that name
        // IS NULL finds.
        String[] names = {"Ada", "Brian", "Chen", null};
        // Customer ids 0 to 3 are born on 1 to 4 January 2000.
        for (int i = 0; i < names.length; i++) {
            // birthdays are midnights at GMT+05:00
            long born = LocalDate.of(2000, 1, i + 1).atStartOfDay(ZoneOffset.ofHours(5)).toInstant().toEpochMilli();
            space.write(new SpaceDocument("com.acme.Customer").setProperty("id", i).setProperty("name", names[i])
                    .setProperty("born", new java.sql.Date(born)));
        }
        // customer ids 0, 1, 2, 3, 4, 0, 1, 2: customer 4 does not exist
        for (int i = 0; i < 8; i++) {
            // Purchase i has amount 10(i+1), so ids 0 to 7 carry 10.0 to 80.0; for example
            // purchase 5 belongs to customer 0 with 60.0.
            space.write(new SpaceDocument("Purchase").setProperty("id", i).setProperty("customerId", i % 5)
                    .setProperty("amount", 10.0 * (i + 1)));
        }
        // Profiles 1 to 4 with level 10i, so customer 0 has no profile and profile 4 has no
        // customer, which the outer joins need.
        for (int i = 1; i < 5; i++) {
            space.write(new SpaceDocument("Profile").setProperty("id", i).setProperty("level", i * 10));
        }
        // Score's column name ends in a digit, the case the round1 = 0 filter checks.
        space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Score").idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("round1", Integer.class).create());
        space.write(new SpaceDocument("Score").setProperty("id", 1).setProperty("round1", 0));
    }

    /**
     * Drains the whole result set, joining each row's getObject values with single spaces;
     * StringBuilder writes a null value as the text "null", as in "3 null".
     */
    static List<String> rows(ResultSet resultSet) throws SQLException {
        List<String> rows = new ArrayList<>();
        int columns = resultSet.getMetaData().getColumnCount();
        while (resultSet.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= columns; i++) {
                row.append(i > 1 ? " " : "").append(resultSet.getObject(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * The rows are read in full inside the try, so the result set is used up before its connection
     * closes.
     */
    private static List<String> query(String url, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url)) {
            return rows(connection.createStatement().executeQuery(sql));
        }
    }

    private static List<String> query(String sql) throws SQLException {
        return query(URL, sql);
    }

    /**
     * Calcite returns the whole plan text in the first row, which the tests search for node names.
     */
    private static String plan(String sql) throws SQLException {
        return query("EXPLAIN PLAN FOR " + sql).get(0);
    }

    @Test
    void connectsAndDiscoversTablesAndColumns(@TempDir Path dir) throws Exception {
        // The connection names another space but points url at jdbc-test, and a count of 4 under
        // each of the three table names shows the queries reached jdbc-test's customers.
        String url = "jdbc:insightedge:spaceName=other;url=jini://*/*/jdbc-test";
        for (String table : new String[]{"\"com.acme.Customer\"", "\"com_acme_Customer\"", "\"Customer\""}) {
            assertEquals(List.of("4"), query(url, "SELECT COUNT(*) FROM " + table));
        }
        try (Connection connection = DriverManager.getConnection(URL)) {
            // Columns follow registration order: id Integer as INTEGER, name String as VARCHAR,
            // born java.sql.Date as DATE.
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM Customer");
            assertEquals(Types.INTEGER, resultSet.getMetaData().getColumnType(1));
            assertEquals(Types.VARCHAR, resultSet.getMetaData().getColumnType(2));
            assertEquals(Types.DATE, resultSet.getMetaData().getColumnType(3));
        }

        GigaSpace altSpace = new GigaSpaceConfigurer(new UrlSpaceConfigurer("/./jdbc-alt")).create();
        altSpace.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Item").idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("label", String.class).create());
        altSpace.write(new SpaceDocument("Item").setProperty("id", 7).setProperty("label", "seven"));
        Path schema = dir.resolve("schema.xml");
        // The alternative schema URL points at a file that does not exist yet, so the first query
        // below fails.
        altSpace.getSpace().getCustomProperties().setProperty(InsightEdgeSchema.ALT_SCHEMA_URL_SPACE_PROPERTY, schema.toUri().toString());
        try (Connection connection = DriverManager.getConnection("jdbc:insightedge:spaceName=jdbc-alt")) {
            // a schema that cannot be read yet fails the query, and is read again by the next one
            assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT * FROM \"Item\""));
            // The schema lists only label, so the query returns one column, and the Item with id 7
            // gives "seven".
            Files.writeString(schema, "<tables><table name=\"Item\"><column name=\"label\" type=\"java.lang.String\"/></table></tables>");
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM \"Item\"");
            assertEquals(1, resultSet.getMetaData().getColumnCount());
            assertEquals(List.of("seven"), rows(resultSet));
        }
    }

    @Test
    void selectsWithFilterOrderLimitAndOffset() throws Exception {
        // amount > 30 keeps ids 3 to 7; customerId <> 2 drops id 7 (customer 7 % 5 = 2), leaving
        // 6, 5, 4, 3 by amount descending.
        String select = "SELECT id, amount FROM Purchase WHERE amount > 30 AND customerId <> 2 ORDER BY amount DESC";
        assertEquals(List.of("6 70.0", "5 60.0", "4 50.0", "3 40.0"), query(select));
        // Ids sorted 0 to 7; skipping 2 and taking 3 gives 2, 3, 4.
        String limited = "SELECT id FROM Purchase ORDER BY id LIMIT 3 OFFSET 2";
        assertEquals(List.of("2", "3", "4"), query(limited));
        // All three steps of the select must appear as InsightEdge nodes, that is, they run in the
        // space.
        for (String node : new String[]{"InsightEdgeProject", "InsightEdgeFilter", "InsightEdgeSort"}) {
            assertTrue(plan(select).contains(node), node);
        }
        // The top two amounts are 80 and 70, ids 7 and 6; $2 in the plan is amount, the third
        // column after id and customerId, and fetch=[2] shows the limit pushed into the sort.
        String top = "SELECT id FROM Purchase ORDER BY amount DESC LIMIT 2";
        assertEquals(List.of("7", "6"), query(top));
        assertTrue(plan(top).contains("InsightEdgeSort(sort0=[$2], dir0=[DESC], fetch=[2])"), plan(top));
        // Only Ada matches 'A%', and id 3 comes in through IS NULL.
        assertEquals(List.of("0 Ada", "3 null"), query("SELECT id, name FROM Customer WHERE name LIKE 'A%' OR name IS NULL"));
        // NOT LIKE drops Ada, and IS NOT NULL drops id 3, leaving 1 and 2.
        assertEquals(List.of("1", "2"), query("SELECT id FROM Customer WHERE name NOT LIKE 'A%' AND name IS NOT NULL"));
        // AND binds tighter than OR: NOT (id = 1 OR id >= 2) keeps only 0, and id <= 3 AND id > 2
        // keeps only 3.
        assertEquals(List.of("0", "3"), query("SELECT id FROM Customer WHERE NOT (id = 1 OR id >= 2) OR id <= 3 AND id > 2"));
        // a value on the left of the comparison
        assertEquals(List.of("3"), query("SELECT id FROM Customer WHERE 2 < id"));
        // what the space cannot compute is left to Calcite
        assertEquals(List.of("5", "6", "7"), query("SELECT id FROM Purchase WHERE amount * 2 > 100"));
        // a column whose name ends in a digit compared with 0 is no always-false filter
        assertEquals(List.of("1"), query("SELECT id FROM Score WHERE round1 = 0"));
        // The product is computed per row: ids 0 and 1 have amounts 10 and 20, giving 20.0 and
        // 40.0.
        assertEquals(List.of("0 20.0", "1 40.0"), query("SELECT id, amount * 2 FROM Purchase WHERE id < 2"));

        // The same filter read with preferSpaceIterator must give the same rows: purchases 5, 6, 7
        // of customers 0, 1, 2.
        String iterating = URL + ";preferSpaceIterator=true";
        assertEquals(List.of("5 0", "6 1", "7 2"), query(iterating, "SELECT id, customerId FROM Purchase WHERE id >= 5"));
    }

    @Test
    void bindsParametersOfPreparedStatements() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL)) {
            // With 4 bound first, ids 5, 6, 7 pass ? < id, and of their customers 0, 1, 2 only id
            // 5 matches customerId = 0.
            PreparedStatement statement = connection.prepareStatement("SELECT id FROM Purchase WHERE ? < id AND customerId = ?");
            statement.setInt(1, 4);
            statement.setInt(2, 0);
            assertEquals(List.of("5"), rows(statement.executeQuery()));
        }
        // The connection's time zone equals the one the birthdays were written in, so the date
        // 2000-01-02 finds customer 1.
        try (Connection connection = DriverManager.getConnection(URL + ";timeZone=GMT+05:00")) {
            PreparedStatement statement = connection.prepareStatement("SELECT id FROM Customer WHERE born = ?");
            statement.setDate(1, java.sql.Date.valueOf("2000-01-02"));
            assertEquals(List.of("1"), rows(statement.executeQuery()));
        }
    }

    @Test
    void aggregatesWithAndWithoutGroups() throws Exception {
        // COUNT(*) 4, COUNT(name) 3, SUM(id) 0+1+2+3 = 6, MIN 0, MAX 3, and AVG over the integer
        // ids gives 1 where 6/4 is 1.5.
        assertEquals(List.of("4 3 6 0 3 1"),
                query("SELECT COUNT(*), COUNT(name), SUM(id), MIN(id), MAX(id), AVG(id) FROM Customer"));
        // Customer 0 has purchases 0 and 5, amounts 10 and 60: count 2, sum 70, average 35;
        // customers 3 and 4 have one purchase each.
        String grouped = "SELECT customerId, COUNT(*), SUM(amount), MIN(amount), MAX(amount), AVG(amount) FROM Purchase GROUP BY customerId";
        assertEquals(List.of("0 2 70.0 10.0 60.0 35.0", "1 2 90.0 20.0 70.0 45.0", "2 2 110.0 30.0 80.0 55.0",
                "3 1 40.0 40.0 40.0 40.0", "4 1 50.0 50.0 50.0 50.0"), query(grouped));
        // The grouping runs in the space.
        assertTrue(plan(grouped).contains("InsightEdgeAggregate"));
        // HAVING, ORDER BY and LIMIT over the groups, and reordered columns
        assertEquals(List.of("110.0 2", "90.0 1"),
                query("SELECT SUM(amount) s, customerId FROM Purchase GROUP BY customerId HAVING COUNT(*) > 1 ORDER BY s DESC LIMIT 2"));
        // Only amounts 70 and 80 exceed 60.
        assertEquals(List.of("2"), query("SELECT COUNT(*) FROM Purchase WHERE amount > 60"));
        // customer 3 has no name, so its group's MAX is null
        assertEquals(List.of("0 Ada", "1 Brian", "2 Chen", "3 null"), sorted(query("SELECT id, MAX(name) FROM Customer GROUP BY id")));
    }

    @Test
    void joinsInTheSpaceOrInCalcite() throws Exception {
        // Amounts above 40 are purchases 4 to 7; purchase 4's customer 4 does not exist, so the
        // inner join keeps Ada 60, Brian 70 and Chen 80.
        String inner = "SELECT c.name, p.amount FROM Customer c JOIN Purchase p ON c.id = p.customerId WHERE p.amount > 40";
        // The amount condition sits in ON, so it limits matches, not customers: each of customers
        // 0 to 3 finds one purchase above 30 (5, 6, 7 and 3).
        String left = "SELECT c.id, p.id FROM Customer c LEFT JOIN Purchase p ON c.id = p.customerId AND p.amount > 30";
        // Purchases 3 to 7 all stay; purchase 3's customer has a null name and purchase 4 has no
        // customer, hence the two "null" rows.
        String right = "SELECT c.name, p.id FROM Customer c RIGHT JOIN Purchase p ON c.id = p.customerId WHERE p.id > 2";
        // neither the WHERE column nor the ORDER BY column is selected
        String narrower = "SELECT c.name FROM Customer c JOIN Purchase p ON c.id = p.customerId WHERE p.amount > 40";
        // The two largest amounts, 80 and 70, belong to Chen and Brian, in that order.
        String ordered = "SELECT c.name FROM Customer c JOIN Purchase p ON c.id = p.customerId ORDER BY p.amount DESC LIMIT 2";
        // A profile's id equals its customer's id, so this join matches on the routing value:
        // customers 1, 2, 3 give levels 10, 20, 30.
        String collocated = "SELECT c.name, f.level FROM Customer c JOIN Profile f ON c.id = f.id";
        // the space cannot run a FULL join, so Calcite does: customer 0 has no profile, profile 4 no customer
        String full = "SELECT c.id, f.level FROM Customer c FULL JOIN Profile f ON c.id = f.id";
        // the right input's column first in a comparison
        String greater = "SELECT c.id, f.id FROM Customer c JOIN Profile f ON f.id > c.id AND f.id < 3";
        // Turns off joins in the space, so the plan must lack InsightEdgeJoin while every result
        // stays the same.
        String url = URL + ";disableServerSideJoins=true";
        assertTrue(plan(inner).contains("InsightEdgeJoin"));
        assertFalse(query(url, "EXPLAIN PLAN FOR " + inner).get(0).contains("InsightEdgeJoin"));
        // Each join query runs with space joins on and off, against the same expected rows.
        for (String joining : new String[]{URL, url}) {
            assertEquals(List.of("Ada 60.0", "Brian 70.0", "Chen 80.0"), sorted(query(joining, inner)));
            assertEquals(List.of("Ada", "Brian", "Chen"), sorted(query(joining, narrower)));
            assertEquals(List.of("Chen", "Brian"), query(joining, ordered));
            assertEquals(List.of("0 5", "1 6", "2 7", "3 3"), sorted(query(joining, left)));
            assertEquals(List.of("Ada 5", "Brian 6", "Chen 7", "null 3", "null 4"), sorted(query(joining, right)));
            assertEquals(List.of("Brian 10", "Chen 20", "null 30"), sorted(query(joining, collocated)));
            assertEquals(List.of("0 null", "1 10", "2 20", "3 30", "null 40"), sorted(query(joining, full)));
            // f.id < 3 keeps profiles 1 and 2; profile 1 is greater than customer 0, and profile 2
            // than customers 0 and 1.
            assertEquals(List.of("0 1", "0 2", "1 2"), sorted(query(joining, greater)));
        }
    }

    /**
     * Sorts in place by String order and returns the same list, so digits come before uppercase
     * names and "null" comes last, as in "3 30" before "null 40".
     */
    private static List<String> sorted(List<String> rows) {
        rows.sort(null);
        return rows;
    }

    @Test
    void metadataListsTablesAndColumns() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL)) {
            DatabaseMetaData metaData = connection.getMetaData();
            List<String> tables = new ArrayList<>();
            // The space name serves as the schema pattern; null leaves the catalog, table name and
            // type unfiltered.
            ResultSet resultSet = metaData.getTables(null, "jdbc-test", null, null);
            while (resultSet.next()) {
                tables.add(resultSet.getString("TABLE_NAME"));
            }
            // containsAll allows other tables in the list; the Customer type is listed under all
            // three names.
            assertTrue(tables.containsAll(List.of("Purchase", "Profile", "Customer", "com.acme.Customer", "com_acme_Customer")), tables.toString());
            List<String> columns = new ArrayList<>();
            resultSet = metaData.getColumns(null, "jdbc-test", "Purchase", null);
            while (resultSet.next()) {
                columns.add(resultSet.getString("COLUMN_NAME") + " " + resultSet.getInt("DATA_TYPE"));
            }
            // DATA_TYPE holds java.sql.Types codes, 4 for INTEGER and 8 for DOUBLE, in
            // registration order.
            assertEquals(List.of("id 4", "customerId 4", "amount 8"), columns);
        }
    }

    @Test
    void refusesWhatItCannotRun() throws Exception {
        // An unknown table and a misspelt keyword both become SQLException.
        assertThrows(SQLException.class, () -> query("SELECT * FROM Nothing"));
        assertThrows(SQLException.class, () -> query("SELEC id FROM Purchase"));
        // A space that cannot be found is reported as CannotFindSpaceException itself, not as an
        // SQLException.
        assertThrows(CannotFindSpaceException.class, () -> DriverManager.getConnection("jdbc:insightedge:spaceName=missing"));
        try (Connection connection = DriverManager.getConnection(URL)) {
            // Writes are refused with UnsupportedOperationException.
            assertThrows(UnsupportedOperationException.class, () -> connection
                    .createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY).executeUpdate("DELETE FROM Purchase"));
        }
    }
}
