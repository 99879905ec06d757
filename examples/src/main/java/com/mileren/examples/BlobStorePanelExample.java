/*
 * Opens a Swing window with the blob-store statistics panel, bound to a space found by name.
 * Meanwhile, one scheduled thread feeds that space rising figures once a second. Each tick
 * publishes fourteen named counters into the space's metrics map and sets a new
 * BlobStoreStatistics built from five more values, so every panel refresh has new numbers to show.
 */
package com.mileren.examples;

import com.mileren.server.blobstore.BlobStoreStatistics;
import com.torvelio.core.IJSpace;
import com.torvelio.tools.spacebrowser.statistics.blobstore.BlobStoreStatisticsPanel;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A window holding the blob-store statistics panel, bound to a stand-in space whose blob store
 * (a RocksDB one) reports growing figures every second, so each refresh shows new values.
 */
public class BlobStorePanelExample {

    public static void main(String[] args) {
        IJSpace space = IJSpace.find("blobstore-example", true);
        // These blob-store properties are set before the panel is bound, so the panel finds them
        // when it first reads the space.
        space.getBlobStoreProperties().setProperty("blobStoreHandler", "RocksDBBlobStoreHandler");
        space.getBlobStoreProperties().setProperty("space-config.engine.blobstore_cache_size", "100000");
        space.getBlobStoreProperties().setProperty("off-heap-cache-memory-threshold", "536870912");
        space.setStatisticsAvailable(true);

        String[] metrics = {"memtable-hit", "memtable-miss", "get-hit-l0", "get-hit-l1", "get-hit-l2-and-up",
                "number-keys-written", "number-keys-read", "number-keys-updated", "bytes-written", "bytes-read",
                "iter-bytes-read", "number-multiget-calls", "number-multiget-keys-read", "number-multiget-bytes-read"};
        Random random = new Random();
        // The five slots after the metric names hold the values for the BlobStoreStatistics built
        // on each tick.
        long[] figures = new long[metrics.length + 5];
        ScheduledExecutorService workload = Executors.newSingleThreadScheduledExecutor();
        // One thread both updates and reads figures, starting at once and repeating every second.
        workload.scheduleAtFixedRate(() -> {
            for (int i = 0; i < figures.length; i++) {
                // Values only rise. The first eight, the hit and key counts, grow by under 500 a
                // tick and the rest by under 50000.
                figures[i] += random.nextInt(i < 8 ? 500 : 50000);
            }
            for (int i = 0; i < metrics.length; i++) {
                // Each counter is stored under its name with a "space_blobstore_" prefix, for
                // example "space_blobstore_bytes-read".
                space.getMetrics().put("space_blobstore_" + metrics[i], figures[i]);
            }
            // cache is 14, the first of the extra slots. That first value is capped at 100000, the
            // same as the cache size property above. The fourth is divided by 10 and the fifth
            // multiplied by 100, so a fifth slot of 7 reports 700.
            int cache = metrics.length;
            space.setBlobStoreStatistics(new BlobStoreStatistics(Math.min(100000, figures[cache]), figures[cache + 1],
                    figures[cache + 2], figures[cache + 3] / 10, figures[cache + 4] * 100));
        }, 0, 1, TimeUnit.SECONDS);

        // Swing components are built on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Blob Store Statistics");
            BlobStoreStatisticsPanel panel = new BlobStoreStatisticsPanel(frame, false);
            frame.add(panel);
            frame.pack();
            // Exiting on close also ends the scheduler's thread, which would otherwise keep the
            // JVM running.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
            // The panel is bound to the space only after the frame is shown.
            panel.setSpace(space, "blobstore-example");
        });
    }
}
