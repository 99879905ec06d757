/*
 * Drives BlobStoreStatisticsPanel against in-process spaces. space() makes a new space on each
 * call, with a chosen handler, a cache size of 10000, a 2 MB off-heap threshold and fixed
 * statistics. The tests read the panel's private table models by reflection, wait until its
 * refresh fills them, and close the modal dialogs it opens from the test thread.
 */
package com.torvelio.tools.spacebrowser.statistics.blobstore;

import com.mileren.server.blobstore.BlobStoreStatistics;
import com.torvelio.core.IJSpace;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlobStoreStatisticsPanelTest {

    /**
     * Gives each space a new name, blobstore-1, blobstore-2 and so on.
     */
    private static int spaces;

    private IJSpace space(String handler, boolean statisticsOn) {
        IJSpace space = IJSpace.find("blobstore-" + (++spaces), true);
        space.getBlobStoreProperties().setProperty("blobStoreHandler", handler);
        space.getBlobStoreProperties().setProperty("space-config.engine.blobstore_cache_size", "10000");
        space.getBlobStoreProperties().setProperty("off-heap-cache-memory-threshold", "2097152");
        space.setStatisticsAvailable(statisticsOn);
        // These figures appear below as Used Cache Size 1,234, Cache Hit 5,000, Cache Miss 250,
        // Hot Data Cache Miss 7 and 1 MB of off-heap cache (1048576 bytes).
        space.setBlobStoreStatistics(new BlobStoreStatistics(1234, 5000, 250, 7, 1048576));
        return space;
    }

    private static List<String> rows(BlobStoreTableModel model) {
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            rows.add(model.getValueAt(row, 0) + "=" + model.getValueAt(row, 1));
        }
        return rows;
    }

    /**
     * The models are private fields of the panel, so they are read by reflection.
     */
    private static BlobStoreTableModel model(BlobStoreStatisticsPanel panel, String field) throws Exception {
        java.lang.reflect.Field model = BlobStoreStatisticsPanel.class.getDeclaredField(field);
        model.setAccessible(true);
        return (BlobStoreTableModel) model.get(panel);
    }

    @Test
    void cacheTableShowsTheSpaceFiguresAndRefreshesThem() throws Exception {
        IJSpace space = space("MapBlobStoreHandler", true);
        BlobStoreStatisticsPanel panel = new BlobStoreStatisticsPanel(null, false);
        panel.setSpace(space, "cache");
        panel.refreshPanel.setSelectedRefreshRate(50);
        assertFalse(panel.refreshPanel.isStop());

        BlobStoreTableModel cache = model(panel, "_cacheStatisticsTableModel");
        // One deadline covers both waits below.
        long deadline = System.currentTimeMillis() + 5000;
        while (cache.getRowCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The limits come from the space properties: 10,000 from the cache size and 2 MB from
        // 2097152 bytes.
        assertEquals(List.of("Cache Hit=5,000", "Cache Miss=250", "Hot Data Cache Miss=7", "Used Cache Size=1,234 of 10,000",
                "Used Off-Heap Cache=1 MB of 2 MB"), rows(cache));
        // A Map handler leaves the RocksDB table empty.
        assertEquals(0, model(panel, "_rocksDbStatisticsTableModel").getRowCount());

        // 3 × 1048576 bytes reads as 3 MB, shown as it is although it is above the 2 MB threshold.
        space.setBlobStoreStatistics(new BlobStoreStatistics(2000, 6000, 300, 9, 3 * 1048576));
        while (!rows(cache).contains("Cache Hit=6,000") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("Used Off-Heap Cache=3 MB of 2 MB", rows(cache).get(4));

        panel.stopRefresh();
        assertTrue(panel.refreshPanel.isStop());
    }

    @Test
    void rocksDbTableShowsItsFourteenRowsAndAMissingFigureReadsNotAvailable() throws Exception {
        IJSpace space = space("RocksDBBlobStoreHandler", true);
        String[] names = {"memtable-hit", "memtable-miss", "get-hit-l0", "get-hit-l1", "get-hit-l2-and-up", "number-keys-written",
                "number-keys-read", "number-keys-updated", "bytes-written", "bytes-read", "iter-bytes-read",
                "number-multiget-calls", "number-multiget-keys-read"};
        // Metrics get 1,000 to 13,000, one per name; the table has 14 rows, so one row has no
        // metric.
        for (int i = 0; i < names.length; i++) {
            space.getMetrics().put("space_blobstore_" + names[i], 1000L * (i + 1));
        }
        BlobStoreStatisticsPanel panel = new BlobStoreStatisticsPanel(null, false);
        panel.setSpace(space, "rocks");
        // With refreshing stopped, the explicit refresh fills the tables once on this thread, with
        // no polling.
        panel.stopRefresh();
        panel.refresh();

        List<String> rows = rows(model(panel, "_rocksDbStatisticsTableModel"));
        assertEquals(14, rows.size());
        assertEquals("MemTable Hits=1,000", rows.get(0));
        // 9,000 bytes divided by 1,024 is about 8.79, shown as 8.8 KB.
        assertEquals("Bytes Sent=8.8 KB", rows.get(8));
        assertEquals("Bytes Received Via MultiGet=N/A", rows.get(13));
        // The cache table is filled for this handler too.
        assertEquals(5, model(panel, "_cacheStatisticsTableModel").getRowCount());
    }

    /** Waits for the dialog the panel shows, closes it and answers its message. */
    private static Object closeDialog() throws Exception {
        // Polls up to 10 seconds for any showing dialog and returns null if none appears; the
        // dialog's first content component is taken to be its JOptionPane.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    Thread.sleep(300); // let the modal dialog finish opening before it is closed
                    // Setting the pane's value on the event thread closes the dialog and releases
                    // the thread it blocks.
                    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                    return pane.getMessage();
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    void statisticsOffShowsTheMessageAndStartsNoRefresh() throws Exception {
        BlobStoreStatisticsPanel panel = new BlobStoreStatisticsPanel(null, false);
        // setSpace runs on its own thread because the modal dialog blocks its caller until
        // closeDialog closes it.
        Thread binding = new Thread(() -> panel.setSpace(space("MapBlobStoreHandler", false), "quiet"));
        binding.start();
        assertEquals("Blob Store Statistics for Space \"quiet\" not Available. Please Start the Statistics Filter.", closeDialog());
        binding.join(5000);
        // With statistics off, refreshing is stopped and a later refresh leaves the table empty.
        assertTrue(panel.refreshPanel.isStop());
        panel.refresh();
        assertEquals(0, model(panel, "_cacheStatisticsTableModel").getRowCount());
    }

    @Test
    void unexpectedErrorIsShownOnce() throws Exception {
        IJSpace space = space("RocksDBBlobStoreHandler", true);
        // A text where a number belongs makes the refresh fail with ClassCastException.
        space.getMetrics().put("space_blobstore_memtable-hit", "not a number");
        BlobStoreStatisticsPanel panel = new BlobStoreStatisticsPanel(null, false);
        panel.setSpace(space, "broken");
        panel.refreshPanel.setSelectedRefreshRate(50);

        assertTrue(String.valueOf(closeDialog()).startsWith("java.lang.ClassCastException"));
        // Lets further refresh ticks fail; the flag keeps the dialog to one, so after it is closed
        // no window is showing.
        Thread.sleep(500);
        panel.stopRefresh();
        assertTrue(panel.isExceptionShown);
        for (Window window : Window.getWindows()) {
            assertFalse(window.isShowing());
        }
    }
}
