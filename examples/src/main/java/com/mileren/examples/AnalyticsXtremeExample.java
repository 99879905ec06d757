/*
 * Sets up a partitioned Trade table in the batch store, then starts a space unit and its batch
 * index unit side by side in this JVM. It writes ten trades, six of them about a minute old, and
 * switches the space unit to primary so its beans start work. It then prints the space's trade
 * count before and after a twelve-second wait, the rows found in the batch store, the unit's
 * statistics and the partitions the index names for one symbol. Each ProcessingUnitHost refreshes
 * its Spring context in its constructor, so its beans are live as soon as the host exists.
 */
package com.mileren.examples;

import com.mileren.analytics_xtreme.AnalyticsXtremeService;
import com.mileren.analytics_xtreme.batch_index.service.BatchIndexService;
import com.mileren.analytics_xtreme.batch_index.service.QueryOperator;
import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import com.mileren.server.space.suspend.SuspendType;
import com.torvelio.core.client.SQLQuery;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.cluster.ClusterInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;

/**
 * Runs AnalyticsXtreme in a space processing unit (analytics-xtreme-pu.xml) beside its batch index
 * unit (batch-index-pu.xml): writes trades, some a minute old, and shows the old ones copied to the
 * batch store, indexed by symbol and evicted from the space, and the statistics the unit's remote
 * service reports.
 */
public class AnalyticsXtremeExample {

    public static void main(String[] args) throws Exception {
        // Loading the driver class lets DriverManager resolve the "jdbc:spark:local" URL used here
        // and below.
        Class.forName("standins.SparkJdbcDriver");
        try (Connection batchStore = DriverManager.getConnection("jdbc:spark:local")) {
            // The table must exist before the unit copies into it. IF NOT EXISTS lets a rerun
            // reuse it. Its columns mirror the Trade properties registered below, with dt as the
            // partition column.
            batchStore.createStatement().execute("CREATE TABLE IF NOT EXISTS Trade (id INT, symbol STRING, price DOUBLE, ts TIMESTAMP, dt STRING) USING parquet PARTITIONED BY (dt)");
        }
        // Each unit gets a cluster name of its own and a single instance; the space unit is built
        // before the index unit.
        ProcessingUnitHost host = new ProcessingUnitHost("analytics-xtreme-pu.xml", new ClusterInfo(null, "ax-example", 1, null));
        ProcessingUnitHost indexHost = new ProcessingUnitHost("batch-index-pu.xml", new ClusterInfo(null, "ax-example-index", 1, null));
        GigaSpace space = host.getContext().getBean(GigaSpace.class);
        // The false flag means the id is not generated, so every write below supplies its own id.
        space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Trade").idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("symbol", String.class)
                .addFixedProperty("price", Double.class).addFixedProperty("ts", Timestamp.class)
                .addFixedProperty("dt", String.class).create());
        Instant now = Instant.now();
        // Ids 0 to 5 are stamped 60 to 65 seconds ago and ids 6 to 9 only 6 to 9 seconds ago. Even
        // ids are ACME and odd ones INIT, price is 100 plus the id, and dt cycles through day-0,
        // day-1 and day-2. For example, id 4 is ACME at 104.0, 64 seconds old, in day-1.
        for (int i = 0; i < 10; i++) {
            space.write(new SpaceDocument("Trade").setProperty("id", i).setProperty("symbol", i % 2 == 0 ? "ACME" : "INIT")
                    .setProperty("price", 100.0 + i).setProperty("ts", Timestamp.from(now.minusSeconds(i < 6 ? 60 + i : i)))
                    .setProperty("dt", "day-" + i % 3));
        }
        // The beans react only to this status event, so all ten trades are already in the space
        // when the unit starts working.
        host.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);

        SQLQuery<SpaceDocument> all = new SQLQuery<>("Trade", "");
        // The empty where clause matches every Trade, so this count includes all ten writes.
        System.out.println("Trades in the space: " + space.readMultiple(all).length);
        // Gives the unit twelve seconds to copy and evict the old trades before the space is
        // counted again.
        Thread.sleep(12000);
        System.out.println("Trades in the space after eviction: " + space.readMultiple(all).length);
        // A fresh connection reads back whatever the unit copied, ordered by id, and prints the
        // five columns in table order.
        try (Connection batchStore = DriverManager.getConnection("jdbc:spark:local");
             ResultSet rows = batchStore.createStatement().executeQuery("SELECT id, symbol, price, ts, dt FROM Trade ORDER BY id")) {
            System.out.println("Trades in the batch store:");
            while (rows.next()) {
                System.out.println("  " + rows.getObject(1) + " " + rows.getObject(2) + " " + rows.getObject(3) + " " + rows.getObject(4) + " " + rows.getObject(5));
            }
        }
        System.out.println("Statistics: " + AnalyticsXtremeService.proxy(space).getStatistics());
        // The index service is reached through the index unit's own space, not through the space
        // unit's.
        BatchIndexService index = BatchIndexService.proxy(indexHost.getContext().getBean(GigaSpace.class));
        // Asks for the partitions that can hold symbol ACME, with timestamps from an hour before
        // the trades were stamped up to that moment.
        System.out.println("Partitions that hold ACME trades of the last hour: "
                + index.queryIndex("Trade", "symbol", "ACME", QueryOperator.EQUAL, now.minusSeconds(3600), now));
        indexHost.close();
        host.close();
    }
}
