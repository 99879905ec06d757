/*
 * Tests a unit built from ax-test-pu.xml, whose recording target keeps every batch it is fed.
 * start names a fresh unit from a static counter, or reuses the last name for restarts. It sets
 * the space name, speed period and cold-start flag as system properties before the host builds its
 * context, then registers the Trade type. Each test writes timestamped trades, sends status events
 * through ProcessingUnitHost, and polls with await until the fed ids or the space contents match.
 * After each test every host is closed and the properties are cleared.
 */
package com.mileren.examples;

import com.mileren.analytics_xtreme.AnalyticsXtremeService;
import com.mileren.analytics_xtreme.AnalyticsXtremeStatistics;
import com.mileren.analytics_xtreme.server.AnalyticsXtremeManagerFactory;
import com.mileren.cluster.activeelection.SpaceMode;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import com.mileren.metrics.Gauge;
import com.mileren.metrics.LongCounter;
import com.mileren.metrics.Metric;
import com.mileren.server.space.suspend.SuspendType;
import com.torvelio.core.client.SQLQuery;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.cluster.ClusterInfo;
import org.openspaces.zookeeper.ZNodePathFactory;
import org.openspaces.zookeeper.attribute_store.ZooKeeperAttributeStore;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnalyticsXtremeTest {

    /**
     * Static, so unit names stay unique across every test in the run: ax-test-1, ax-test-2 and so
     * on.
     */
    private static int units;
    private final List<ProcessingUnitHost> hosts = new ArrayList<>();
    /**
     * The unit last started, whose name a restart with sameUnit reuses.
     */
    private String unit;

    /** Starts the test unit, with a space and a cluster name of its own unless asked to reuse them. */
    private ProcessingUnitHost start(String speedPeriod, boolean coldStart, boolean sameUnit) {
        if (!sameUnit) {
            unit = "ax-test-" + (++units);
        }
        // Set before the host is created, because its constructor refreshes the context at once.
        System.setProperty("ax.space", unit);
        System.setProperty("ax.speedPeriod", speedPeriod);
        System.setProperty("ax.coldStart", String.valueOf(coldStart));
        ProcessingUnitHost host = new ProcessingUnitHost("ax-test-pu.xml", new ClusterInfo(null, unit, 1, null));
        hosts.add(host);
        GigaSpace space = space(host);
        // Trade has only id and ts, which is enough for the time-based feed.
        space.getTypeManager().registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Trade").idProperty("id", false)
                .addFixedProperty("id", Integer.class).addFixedProperty("ts", Timestamp.class).create());
        return host;
    }

    @AfterEach
    void stop() {
        // The properties are cleared after the hosts close, so the next test's start sets its own.
        hosts.forEach(ProcessingUnitHost::close);
        System.clearProperty("ax.space");
        System.clearProperty("ax.speedPeriod");
        System.clearProperty("ax.coldStart");
    }

    private static GigaSpace space(ProcessingUnitHost host) {
        return host.getContext().getBean(GigaSpace.class);
    }

    private static RecordingBatchDataTarget target(ProcessingUnitHost host) {
        return host.getContext().getBean(RecordingBatchDataTarget.class);
    }

    private static void write(ProcessingUnitHost host, int id, Instant ts) {
        space(host).write(new SpaceDocument("Trade").setProperty("id", id).setProperty("ts", Timestamp.from(ts)));
    }

    private static List<Integer> fed(ProcessingUnitHost host) {
        // Flattens every batch into one sorted id list, so the checks ignore how documents were
        // split into batches.
        return target(host).getBatches().stream().flatMap(List::stream).map(d -> (Integer) d.getProperty("id"))
                .sorted().collect(Collectors.toList());
    }

    private static int inSpace(ProcessingUnitHost host) {
        return space(host).readMultiple(new SQLQuery<SpaceDocument>("Trade", "")).length;
    }

    /**
     * Polls every 50 ms for up to 20 seconds, then asserts once more so that a timeout fails the
     * test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void managerWorksOnlyWhilePrimaryAndNotSuspended() throws Exception {
        ProcessingUnitHost host = start("PT60S", false, false);
        AnalyticsXtremeManagerFactory factory = host.getContext().getBean(AnalyticsXtremeManagerFactory.class);
        // The unit configures exactly one policy.
        assertEquals(1, factory.getConfiguration().getPolicies().size());
        write(host, 1, Instant.now().minusSeconds(30));

        // Primary but quiesced: after 1.5 seconds the manager must still be inactive, with nothing
        // fed.
        host.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.QUIESCED);
        Thread.sleep(1500);
        assertFalse(factory.getManager().isActive());
        assertTrue(fed(host).isEmpty());

        // Only primary with no suspension starts the feed, which then delivers id 1.
        host.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);
        await(() -> fed(host).equals(List.of(1)));
        // Turning backup stops the manager again.
        host.spaceStatusChanged(SpaceMode.BACKUP, SuspendType.NONE);
        assertFalse(factory.getManager().isActive());
    }

    @Test
    void feedsInWindowsAndBatchesAndResumesAfterTheConfirmedTimestamp() throws Exception {
        ProcessingUnitHost host = start("PT60S", false, false);
        Instant now = Instant.now();
        for (int id = 1; id <= 5; id++) {
            // Ids 1 to 5 share a timestamp 30 seconds old, id 6 is 25 seconds old, and id 7 lies
            // 30 seconds ahead. So only ids 1 to 6 are due.
            write(host, id, now.minusSeconds(30));
        }
        write(host, 6, now.minusSeconds(25));
        write(host, 7, now.plusSeconds(30));
        host.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);
        await(() -> fed(host).equals(List.of(1, 2, 3, 4, 5, 6)));

        List<List<SpaceDocument>> batches = target(host).getBatches();
        // The six fed ids arrive in four batches of 2, 2, 1 and 1 documents.
        assertEquals(List.of(2, 2, 1, 1), batches.stream().map(List::size).collect(Collectors.toList()));
        String key = "Trade.confirmedFeedTimestamp";
        // The confirmed timestamp is kept in ZooKeeper under the unit's path, keyed by the type
        // name.
        ZooKeeperAttributeStore store = new ZooKeeperAttributeStore(ZNodePathFactory.processingUnit(unit, "analytics-xtreme", 1));
        Instant confirmed = Instant.parse(store.get(key));
        // It must fall after id 6's timestamp, the newest one fed, and before the present moment.
        assertTrue(confirmed.isAfter(now.minusSeconds(25)) && confirmed.isBefore(Instant.now()));

        host.close();
        // The restart reuses the unit name and so finds the stored timestamp. Its context has a
        // new target, so fed lists only what the restart feeds.
        ProcessingUnitHost restarted = start("PT60S", false, true);
        write(restarted, 8, Instant.now());
        restarted.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);
        await(() -> fed(restarted).contains(8));
        // Id 1 lies before the confirmed timestamp, so the restart does not feed it again.
        assertFalse(fed(restarted).contains(1));
    }

    @Test
    void coldStartIgnoresTheConfirmedTimestampOnce() throws Exception {
        ProcessingUnitHost host = start("PT60S", false, false);
        write(host, 1, Instant.now().minusSeconds(20));
        host.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);
        await(() -> fed(host).equals(List.of(1)));
        host.close();

        // A cold start under the same name feeds id 1 again despite the stored timestamp.
        ProcessingUnitHost cold = start("PT60S", true, true);
        cold.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);
        await(() -> fed(cold).equals(List.of(1)));
        // Going backup and then primary again must not repeat the cold start: after id 2 the list
        // is exactly 1 and 2.
        cold.spaceStatusChanged(SpaceMode.BACKUP, SuspendType.NONE);
        cold.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);
        write(cold, 2, Instant.now());
        await(() -> fed(cold).contains(2));
        assertEquals(List.of(1, 2), fed(cold));
    }

    @Test
    void evictsOnlyWhatIsOlderThanTheSpeedPeriodAndFed() throws Exception {
        // A three-second speed period, with trades 20 and 10 seconds old and one fresh trade.
        ProcessingUnitHost host = start("PT3S", false, false);
        Instant now = Instant.now();
        write(host, 1, now.minusSeconds(20));
        write(host, 2, now.minusSeconds(10));
        write(host, 3, now);
        host.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);
        // The two older trades are fed and evicted while id 3, still within three seconds, stays.
        await(() -> inSpace(host) == 1);
        assertEquals(List.of(1, 2), fed(host));
        // Once id 3 ages past the speed period, it is fed and evicted the same way.
        await(() -> inSpace(host) == 0);
        assertEquals(List.of(1, 2, 3), fed(host));
    }

    @Test
    void statisticsAndMetricsAreReported() throws Exception {
        ProcessingUnitHost host = start("PT3S", false, false);
        write(host, 1, Instant.now().minusSeconds(20));
        host.spaceStatusChanged(SpaceMode.PRIMARY, SuspendType.NONE);
        // An empty space means the one trade has been both copied and evicted.
        await(() -> inSpace(host) == 0);

        AnalyticsXtremeService service = AnalyticsXtremeService.proxy(space(host));
        assertEquals("PT3S", service.getConfiguration().getPolicies().get("Trade").getSpeedPeriod());
        // The service returns statistics under keys; key 1 holds this unit's.
        AnalyticsXtremeStatistics statistics = service.getStatistics().get(1);
        assertEquals(1L, statistics.getStatistics().get("totalCopied"));
        assertEquals(1L, statistics.getStatistics().get("totalEvicted"));
        assertEquals(1L, statistics.getTypeStatistics().get("Trade").getStatistics().get("evicted"));

        // The same counts are checked again through the metrics registered under the bean name
        // analytics-xtreme.
        Map<String, Metric> metrics = host.getContainerContext().createBeanMetricManager("analytics-xtreme").getMetrics();
        assertEquals(1, ((LongCounter) metrics.get("analytics-xtreme_copied-entries")).getCount());
        assertEquals(1, ((LongCounter) metrics.get("analytics-xtreme_Trade_evicted-entries")).getCount());
        Object confirmed = ((Gauge<?>) metrics.get("analytics-xtreme_Trade_confirmed-feed-timestamp")).getValue();
        // The gauge gives the confirmed timestamp as the string form of the value in the
        // statistics.
        assertEquals(statistics.getTypeStatistics().get("Trade").getStatistics().get("confirmedFeedTimestamp").toString(), confirmed);
    }
}
