/*
 * A Swing panel that shows blob store statistics for one space in two tables. The cache table is
 * always shown; the RocksDB table is added only when the space's blob store handler is
 * "RocksDBBlobStoreHandler". setSpace must run first: it reads the blob store properties, builds
 * the layout, takes the admin as a StatisticsAdmin and starts the RefreshPanel, which holds this
 * panel as its IRefreshable. Each refresh reads a metric snapshot filtered by the blob store
 * prefix and the holder's BlobStoreStatistics, builds a fresh list of row wrappers per table and
 * swaps it into the matching table model. Lost-connection errors are only logged, and any other
 * error is shown to the user at most once.
 */
package com.torvelio.tools.spacebrowser.statistics.blobstore;

import com.mileren.admin.ui.grid.Repository;
import com.mileren.admin.ui.views.utils.BasicTable;
import com.mileren.admin.ui.views.utils.BasicWrapper;
import com.mileren.server.blobstore.BlobStoreStatistics;
import com.torvelio.core.IJSpace;
import com.torvelio.core.admin.IRemoteJSpaceAdmin;
import com.torvelio.core.admin.SpaceConfig;
import com.torvelio.core.admin.StatisticsAdmin;
import com.torvelio.core.filters.StatisticsHolder;
import com.torvelio.tools.IRefreshable;
import com.torvelio.tools.spacebrowser.SpaceBrowser;
import com.torvelio.tools.spacebrowser.utils.JSpaceUIUtils;
import com.torvelio.tools.spacebrowser.utils.RefreshPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Acts as its own refresh target: the RefreshPanel created in the constructor receives this
 * instance, and setSpace and refresh share state through the fields below.
 */
public class BlobStoreStatisticsPanel extends JPanel implements IRefreshable {
    /**
     * Assigned only when the space admin implements StatisticsAdmin. refresh reads it only when
     * _isStatisticsAvailable is true, and that flag is set only after this field has been
     * assigned.
     */
    private StatisticsAdmin stats;
    private final static Logger _logger = Logger.getLogger("com.mileren.admin.ui.spacebrowser");
    /**
     * Once set to true it is never cleared in this class, so after the first unexpected refresh
     * error is shown, later ones are only logged at FINE.
     */
    protected boolean isExceptionShown = false;
    /**
     * Row labels for the RocksDB table. Each one pairs with the matching _TOOLTIP constant below
     * when refresh builds a row.
     */
    private static final String ROCKS_DB_STATISTICS_MEMTABLE_HIT = "MemTable Hits";
    private static final String ROCKS_DB_STATISTICS_MEMTABLE_MISS = "MemTable Misses";
    private static final String ROCKS_DB_STATISTICS_GET_HIT_L0 = "Get Queries Served By L0";
    private static final String ROCKS_DB_STATISTICS_GET_HIT_L1 = "Get Queries Served By L1";
    private static final String ROCKS_DB_STATISTICS_GET_HIT_L2_AND_UP = "Get Queries Served By L2 And Up";
    private static final String ROCKS_DB_STATISTICS_NUMBER_KEYS_WRITTEN = "Keys Written";
    private static final String ROCKS_DB_STATISTICS_NUMBER_KEYS_READ = "Keys Read";
    private static final String ROCKS_DB_STATISTICS_NUMBER_KEYS_UPDATED = "Keys Updated";
    private static final String ROCKS_DB_STATISTICS_BYTES_WRITTEN = "Bytes Sent";
    private static final String ROCKS_DB_STATISTICS_BYTES_READ = "Bytes Received Via Get";
    private static final String ROCKS_DB_STATISTICS_ITER_BYTES_READ = "Bytes Received Via Iterator";
    private static final String ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_CALLS = "MultiGet Calls";
    private static final String ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_KEYS_READ = "Keys Read Via MultiGet";
    private static final String ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_BYTES_READ = "Bytes Received Via MultiGet";
    /**
     * Tooltip texts for the RocksDB rows, passed as the second argument of each
     * BlobStoreStatisticsWrapper.
     */
    private static final String ROCKS_DB_STATISTICS_MEMTABLE_HIT_TOOLTIP = "Number Of MemTable Hits";
    private static final String ROCKS_DB_STATISTICS_MEMTABLE_MISS_TOOLTIP = "Number Of MemTable Misses";
    private static final String ROCKS_DB_STATISTICS_GET_HIT_L0_TOOLTIP = "Number Of Get Queries Served By L0";
    private static final String ROCKS_DB_STATISTICS_GET_HIT_L1_TOOLTIP = "Number Of Get Queries Served By L1";
    private static final String ROCKS_DB_STATISTICS_GET_HIT_L2_AND_UP_TOOLTIP = "Number Of Get Queries Served By L2 And Up";
    private static final String ROCKS_DB_STATISTICS_NUMBER_KEYS_WRITTEN_TOOLTIP = "Number Of Keys Written To RocksDB";
    private static final String ROCKS_DB_STATISTICS_NUMBER_KEYS_READ_TOOLTIP = "Number Of Keys Read From RocksDB";
    private static final String ROCKS_DB_STATISTICS_NUMBER_KEYS_UPDATED_TOOLTIP = "Number Keys Updated, If In-Place Update Is Enable";
    private static final String ROCKS_DB_STATISTICS_BYTES_WRITTEN_TOOLTIP = "Number Of Uncompressed Bytes Issued By DB::Put(), DB::Delete(), DB::Merge(), And DB::Write()";
    private static final String ROCKS_DB_STATISTICS_BYTES_READ_TOOLTIP = "Number Of Uncompressed Bytes Read From DB::Get()";
    private static final String ROCKS_DB_STATISTICS_ITER_BYTES_READ_TOOLTIP = "Number Of Uncompressed Bytes Read From An Iterator (Initial Load)";
    private static final String ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_CALLS_TOOLTIP = "Number Of MultiGet Calls";
    private static final String ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_KEYS_READ_TOOLTIP = "Number Of Keys Read Via MultiGet Calls";
    private static final String ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_BYTES_READ_TOOLTIP = "Number Of Bytes Received Via MultiGet Calls";
    /**
     * Cache table labels. refresh passes each one as both the label and the tooltip, because the
     * cache rows have no separate tooltip text.
     */
    private static final String CACHE_STATISTICS_USED_CACHE_SIZE = "Used Cache Size";
    private static final String CACHE_STATISTICS_CACHE_MISS = "Cache Miss";
    private static final String CACHE_STATISTICS_CACHE_HIT = "Cache Hit";
    private static final String CACHE_STATISTICS_HOT_DATA_CACHE_MISS = "Hot Data Cache Miss";
    private static final String CACHE_STATISTICS_OFFHEAP_CACHE_USED = "Used Off-Heap Cache";

    /**
     * Owns the periodic refresh. setSpace starts it and stopRefresh stops it.
     */
    protected RefreshPanel refreshPanel;
    protected JFrame _parentFrame;

    /**
     * Stays false until setSpace confirms statistics are available. While it is false, refresh
     * does nothing, so a refresh that arrives before setSpace, or after a failed setSpace, leaves
     * both tables unchanged.
     */
    private boolean _isStatisticsAvailable;
    private String _spaceName;

    /**
     * Used in two ways: as the single filter entry passed to getMetricSnapshots, and as the start
     * of every metric key, joined with "_". For example, the memtable hit count is read under
     * "space_blobstore_memtable-hit".
     */
    protected final String blobStoreMetricsPrefix = "space_blobstore";

    /**
     * Decided once in setSpace from the handler property. It controls both whether the RocksDB
     * table is laid out and whether refresh fetches the metric snapshot at all.
     */
    private boolean _displayRocksDbStats;

    /**
     * The models are final and are reused on every refresh; only their wrapper lists are replaced.
     */
    private final BlobStoreTableModel _cacheStatisticsTableModel;
    private final BlobStoreTableModel _rocksDbStatisticsTableModel;
    private final Box _tablesBox;
    private final BasicTable _rocksDbStatisticsTable;
    private final BasicTable _cacheStatisticsTable;
    /**
     * Configured total cache size, or null when the property is absent. refresh shows it as the
     * "of" part of the used-cache row.
     */
    private Long _totalCacheSize;
    /**
     * Configured off-heap threshold, or null when the property is absent. When it is null, the
     * off-heap row shows only the used amount without an "of ..." suffix.
     */
    private Long _offHeapCacheMemoryThreshold;

    /**
     * create an empty StatisticsPanel
     */
    public BlobStoreStatisticsPanel(JFrame parentFrame, boolean enableStatisticsHistory) {
        // The parent frame is kept so that the dialogs from setSpace are centred on it.
        _parentFrame = parentFrame;

        this.setBackground(Color.WHITE);
        this.setPreferredSize(new Dimension(800, 600));

        this.setBackground(Color.WHITE);
        this.setLayout(new BorderLayout());

        // The panel passes itself as the refresh target. The RefreshPanel is not started here;
        // setSpace starts it only once statistics are known to be available.
        refreshPanel = new RefreshPanel(this, false);
        // Sets the RefreshPanel's default rate to 3000, in whatever unit RefreshPanel uses.
        refreshPanel.setSelectedRefreshRate(3000);


        // Each model is created before its table, and each table before setTableProperties. That
        // method reads columns 0 and 1 from the column model, so the model must provide at least
        // two columns.
        _rocksDbStatisticsTableModel = new BlobStoreTableModel();
        _rocksDbStatisticsTable = new BlobStoreTable(_rocksDbStatisticsTableModel);
        _cacheStatisticsTableModel = new BlobStoreTableModel();
        _cacheStatisticsTable = new BlobStoreTable(_cacheStatisticsTableModel);
        setTableProperties(_rocksDbStatisticsTable);
        setTableProperties(_cacheStatisticsTable);


        // The box starts empty and stays empty until setSpace calls addTables, so the centre area
        // is blank before a space is bound.
        _tablesBox = new Box(BoxLayout.Y_AXIS);

        this.add(_tablesBox, BorderLayout.CENTER);

        this.add(refreshPanel, BorderLayout.NORTH);
    }

    /**
     * Appends the tables to _tablesBox in a vertical stack, with the cache table always first.
     * When the RocksDB table is also shown, the cache pane is limited to 150 pixels in height and
     * an effectively unbounded width of 10000. This leaves the rest of the height in the box
     * layout to the RocksDB pane; when the RocksDB table is absent, the cache pane takes the whole
     * box.
     */
    private void addTables(boolean displayRocksDbStats) {

        JScrollPane cacheStatisticsScrollPane = new JScrollPane(_cacheStatisticsTable);

        cacheStatisticsScrollPane.setBorder(BorderFactory.createTitledBorder("Cache Statistics"));

        _tablesBox.add(cacheStatisticsScrollPane);

        if (displayRocksDbStats) {
            cacheStatisticsScrollPane.setMaximumSize(new Dimension(10000, 150));
            cacheStatisticsScrollPane.setPreferredSize(new Dimension(10000, 150));

            JScrollPane rocksDbStatisticsScrollPane = new JScrollPane(_rocksDbStatisticsTable);

            rocksDbStatisticsScrollPane.setBorder(BorderFactory.createTitledBorder("RocksDB Statistics"));

            _tablesBox.add(rocksDbStatisticsScrollPane);

        }
    }

    /**
     * Sets up one statistics table: column 0 holds the name and column 1 the value, with preferred
     * widths of 135 and 90 pixels.
     */
    private void setTableProperties(JTable table) {
        final JTableHeader header = table.getTableHeader();

        // Reordering is turned off so the name column always stays first, matching the column
        // layout of the model.
        header.setReorderingAllowed(false);

        TableColumnModel tableColumnModel = table.getColumnModel();
        TableColumn nameColumn = tableColumnModel.getColumn(0);
        final TableColumn valueColumn = tableColumnModel.getColumn(1);

        nameColumn.setPreferredWidth(135);
        valueColumn.setPreferredWidth(90);

        // With this off, a structure change fired by the model does not rebuild the columns, so
        // the widths set above stay in place.
        table.setAutoCreateColumnsFromModel(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // When the user drags a column edge, only the neighbouring column is resized, so the two
        // columns still fill the table width together.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        table.setAutoscrolls(true);
    }

    /**
     * Binds the panel to a space. It reads the blob store config, lays out the tables, and starts
     * periodic refresh only if the admin supports statistics and they are enabled. A
     * RemoteException is shown to the user and leaves the panel without a refresh running.
     */
    public void setSpace(IJSpace space, String spaceName)
    {
        try {
            // Repository registers the space's admin object and returns it. This call and the
            // config lookup are the remote reads whose RemoteException is caught at the end of the
            // method.
            IRemoteJSpaceAdmin admin = Repository.addSpaceAdminObjectToMap(space);
            _spaceName = spaceName;
            SpaceConfig spaceConfig = Repository.addSpaceConfigToMap(admin);

            Properties blobstoreProperties = spaceConfig.getBlobStoreProperties();

            // The handler value is kept as an Object and compared with equals below, so it matches
            // only when the value is the String "RocksDBBlobStoreHandler".
            Object blobstoreHandler = blobstoreProperties.get("blobStoreHandler");

            // The sizes are read as Strings and parsed with new Long. A non-numeric value throws
            // NumberFormatException, which the RemoteException catch does not handle, so it
            // reaches the caller.
            String totalCacheSizeStr = (String) blobstoreProperties.get("space-config.engine.blobstore_cache_size");
            String offHeapCacheMemoryThresholdStr = (String) blobstoreProperties.get("off-heap-cache-memory-threshold");

            _totalCacheSize = totalCacheSizeStr == null ? null :new Long(totalCacheSizeStr);
            _offHeapCacheMemoryThreshold = offHeapCacheMemoryThresholdStr == null ? null : new Long(offHeapCacheMemoryThresholdStr);

            // boolean for display of statistics
            _displayRocksDbStats = blobstoreHandler != null && blobstoreHandler.equals("RocksDBBlobStoreHandler");

            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("> setSpace, blobStoreHandler=" + blobstoreHandler);
                _logger.fine("> setSpace, _displayRocksDbStats=" + _displayRocksDbStats);
            }

            // The tables are laid out before the statistics checks, so they appear (empty) even
            // when the method returns early below.
            addTables(_displayRocksDbStats);

            // When the admin does not support statistics, the method returns without a message.
            // _isStatisticsAvailable stays false, so refresh never fills the tables.
            if (!(admin instanceof StatisticsAdmin))
                return;
            stats = (StatisticsAdmin) admin;

            _isStatisticsAvailable = stats.isStatisticsAvailable();


            // When the statistics filter is off, the user is told once here and the refresh is
            // never started.
            if (!_isStatisticsAvailable) {
                String message = "Blob Store Statistics for Space \"" + spaceName
                        + "\" not Available. Please Start the Statistics Filter.";

                JOptionPane.showMessageDialog(_parentFrame, message, "Blob Store Statistics", JOptionPane.PLAIN_MESSAGE);
                return;
            }

            // start refreshing the table
            if (refreshPanel.isStop()) {
                // The isStop check keeps an already running refresh from being started a second
                // time.
                refreshPanel.startStatusRuntime();
            }
        }
        catch (RemoteException e) {
            // Any remote failure during binding is reported in an error dialog. The tables may
            // already be in the layout at this point, but no refresh is started.
            JOptionPane.showMessageDialog(_parentFrame, "Blob Store Statistics for Space \"" + spaceName + "\" could not be read: "
                    + e.getMessage(), "Blob Store Statistics", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The IRefreshable lifecycle members below do nothing here: the running state and the timing
     * are handled by refreshPanel, and refresh does the actual work.
     */
    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * Stops the periodic refresh that setSpace started. The null check lets callers invoke this
     * even on a panel whose refresh panel is missing.
     */
    public void stopRefresh() {
        if (refreshPanel != null) {
            refreshPanel.stopStatusRuntime();
        }
    }


    @Override
    public void refresh() {
        try {
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine("> REFRESH, space name=" + _spaceName);
            }

            if (_isStatisticsAvailable) {
                if (_displayRocksDbStats) {
                    final List<BasicWrapper> rocksDbStatisticsWrappersList = new ArrayList<BasicWrapper>();

                    // A single call with the prefix as its only filter returns all blob store
                    // metrics in a map keyed by full metric name, so every value below is a plain
                    // map lookup.
                    Map<String, Object> blobStoreStatisticsMap = stats.getMetricSnapshots(Arrays.asList(blobStoreMetricsPrefix));

                    // RocksDB statistics
                    Long memtableHit = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_memtable-hit");
                    Long memtableMiss = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_memtable-miss");
                    Long getHitL0 = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_get-hit-l0");
                    Long getHitL1 = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_get-hit-l1");
                    Long getHitL2AndUp = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_get-hit-l2-and-up");
                    Long numberKeysWritten = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_number-keys-written");
                    Long numberKeysRead = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_number-keys-read");
                    Long numberKeysUpdated = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_number-keys-updated");
                    Long bytesWritten = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_bytes-written");
                    Long bytesRead = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_bytes-read");
                    Long iterBytesRead = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_iter-bytes-read");
                    Long numberMultigetCalls = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_number-multiget-calls");
                    Long numberMultigetKeysRead = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_number-multiget-keys-read");
                    Long numberMultigetBytesRead = (Long) blobStoreStatisticsMap.get(blobStoreMetricsPrefix + "_number-multiget-bytes-read");

                    if (_logger.isLoggable(Level.FINE)) {
                        _logger.fine("> memtableHit=" + memtableHit);
                        _logger.fine("> memtableMiss=" + memtableMiss);
                        _logger.fine("> getHitL0=" + getHitL0);
                        _logger.fine("> getHitL1=" + getHitL1);
                        _logger.fine("> getHitL2AndUp=" + getHitL2AndUp);
                        _logger.fine("> numberKeysWritten=" + numberKeysWritten);
                        _logger.fine("> numberKeysRead=" + numberKeysRead);
                        _logger.fine("> numberKeysUpdated=" + numberKeysUpdated);
                        _logger.fine("> bytesWritten=" + bytesWritten);
                        _logger.fine("> bytesRead=" + bytesRead);
                        _logger.fine("> iterBytesRead=" + iterBytesRead);
                        _logger.fine("> numberMultigetCalls=" + numberMultigetCalls);
                        _logger.fine("> numberMultigetKeysRead=" + numberMultigetKeysRead);
                        _logger.fine("> numberMultigetBytesRead=" + numberMultigetBytesRead);
                        // Logs the runtime class of one snapshot value, or "null", which shows
                        // whether the Long casts match what the server sends.
                        _logger.fine(numberMultigetBytesRead == null ? "null" : numberMultigetBytesRead.getClass().getName());
                        _logger.fine("\n");
                    }

                    // Each row holds the label, the tooltip, the raw value and its formatted text,
                    // so the model has both the number and the string to display.
                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_MEMTABLE_HIT,
                            ROCKS_DB_STATISTICS_MEMTABLE_HIT_TOOLTIP,
                            memtableHit, JSpaceUIUtils.formatBigValue(memtableHit)));

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_MEMTABLE_MISS,
                            ROCKS_DB_STATISTICS_MEMTABLE_MISS_TOOLTIP,
                            memtableMiss, JSpaceUIUtils.formatBigValue(memtableMiss)));

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_GET_HIT_L0,
                            ROCKS_DB_STATISTICS_GET_HIT_L0_TOOLTIP,
                            getHitL0, JSpaceUIUtils.formatBigValue(getHitL0)));

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_GET_HIT_L1,
                            ROCKS_DB_STATISTICS_GET_HIT_L1_TOOLTIP,
                            getHitL1, JSpaceUIUtils.formatBigValue(getHitL1)));

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_GET_HIT_L2_AND_UP,
                            ROCKS_DB_STATISTICS_GET_HIT_L2_AND_UP_TOOLTIP,
                            getHitL2AndUp, JSpaceUIUtils.formatBigValue(getHitL2AndUp)));

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_NUMBER_KEYS_WRITTEN,
                            ROCKS_DB_STATISTICS_NUMBER_KEYS_WRITTEN_TOOLTIP,
                            numberKeysWritten, JSpaceUIUtils.formatBigValue(numberKeysWritten)));

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_NUMBER_KEYS_READ,
                            ROCKS_DB_STATISTICS_NUMBER_KEYS_READ_TOOLTIP,
                            numberKeysRead, JSpaceUIUtils.formatBigValue(numberKeysRead)));

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_NUMBER_KEYS_UPDATED,
                            ROCKS_DB_STATISTICS_NUMBER_KEYS_UPDATED_TOOLTIP,
                            numberKeysUpdated, JSpaceUIUtils.formatBigValue(numberKeysUpdated)));

                    // Byte counts go through formatBytesBigValue instead of formatBigValue. The
                    // row shows the toString of the returned FormattedValue.
                    JSpaceUIUtils.FormattedValue bytesWrittenFormattedValue = JSpaceUIUtils.formatBytesBigValue(bytesWritten);

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_BYTES_WRITTEN,
                            ROCKS_DB_STATISTICS_BYTES_WRITTEN_TOOLTIP,
                            bytesWritten, bytesWrittenFormattedValue.toString()));

                    JSpaceUIUtils.FormattedValue bytesReadFormattedValue = JSpaceUIUtils.formatBytesBigValue(bytesRead);

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_BYTES_READ,
                            ROCKS_DB_STATISTICS_BYTES_READ_TOOLTIP,
                            bytesRead, bytesReadFormattedValue.toString()));

                    JSpaceUIUtils.FormattedValue iterBytesReadFormattedValue = JSpaceUIUtils.formatBytesBigValue(iterBytesRead);

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_ITER_BYTES_READ,
                            ROCKS_DB_STATISTICS_ITER_BYTES_READ_TOOLTIP,
                            iterBytesRead, iterBytesReadFormattedValue.toString()));

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_CALLS,
                            ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_CALLS_TOOLTIP,
                            numberMultigetCalls, JSpaceUIUtils.formatBigValue(numberMultigetCalls)));

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_KEYS_READ,
                            ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_KEYS_READ_TOOLTIP,
                            numberMultigetKeysRead, JSpaceUIUtils.formatBigValue(numberMultigetKeysRead)));

                    JSpaceUIUtils.FormattedValue numberMultigetBytesReadFormattedValue = JSpaceUIUtils.formatBytesBigValue(numberMultigetBytesRead);

                    rocksDbStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                            ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_BYTES_READ,
                            ROCKS_DB_STATISTICS_NUMBER_MULTI_GET_BYTES_READ_TOOLTIP,
                            numberMultigetBytesRead, numberMultigetBytesReadFormattedValue.toString()));

                    // This is reached only on the RocksDB branch, so when the RocksDB table is
                    // hidden its model is never filled.
                    _rocksDbStatisticsTableModel.setWrappersList(rocksDbStatisticsWrappersList, true);
                }

                // The cache rows come from a separate holder object, not from the metric snapshot.
                // If the holder or its BlobStoreStatistics is null, the cache model keeps the rows
                // from the previous refresh.
                final StatisticsHolder statisticsHolder = stats.getHolder();

                if (statisticsHolder != null) {
                    final BlobStoreStatistics blobStoreStatistics = statisticsHolder.getBlobStoreStatistics();

                    if (blobStoreStatistics != null) {

                        // The initial capacity of 5 matches the five cache rows added below.
                        final List<BasicWrapper> cacheStatisticsWrappersList = new ArrayList<BasicWrapper>(5);

                        // The getters return primitive longs, so these rows never hold a null
                        // value, unlike the RocksDB rows.
                        final long cacheMissCount = blobStoreStatistics.getCacheMissCount();
                        final long cacheHitCount = blobStoreStatistics.getCacheHitCount();
                        final long usedCacheSize = blobStoreStatistics.getCacheSize();
                        final long offHeapCacheUsedBytes = blobStoreStatistics.getOffHeapCacheUsedBytes();
                        final long hotDataCacheMissCount = blobStoreStatistics.getHotDataCacheMissCount();

                        if (_logger.isLoggable(Level.FINE)) {
                            _logger.fine("> cacheMissCount=" + cacheMissCount);
                            _logger.fine("> cacheHitCount=" + cacheHitCount);
                            _logger.fine("> usedCacheSize=" + usedCacheSize);
                            _logger.fine("> offHeapCacheUsedBytes=" + offHeapCacheUsedBytes);
                            _logger.fine("> hotDataCacheMissCount=" + hotDataCacheMissCount);
                            _logger.fine("\n");
                        }

                        cacheStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                                CACHE_STATISTICS_CACHE_HIT,
                                CACHE_STATISTICS_CACHE_HIT,
                                cacheHitCount, JSpaceUIUtils.formatBigValue(cacheHitCount)));

                        cacheStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                                CACHE_STATISTICS_CACHE_MISS,
                                CACHE_STATISTICS_CACHE_MISS,
                                cacheMissCount, JSpaceUIUtils.formatBigValue(cacheMissCount)));

                        cacheStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                                CACHE_STATISTICS_HOT_DATA_CACHE_MISS,
                                CACHE_STATISTICS_HOT_DATA_CACHE_MISS,
                                hotDataCacheMissCount, JSpaceUIUtils.formatBigValue(hotDataCacheMissCount)));

                        // The used-cache row combines two formatted numbers into "used of total".
                        // For example, with 1200 used and a configured total of 5000, it shows
                        // formatBigValue(1200) + " of " + formatBigValue(5000).
                        String usedCacheSizeFormatted = JSpaceUIUtils.formatBigValue(usedCacheSize);
                        // _totalCacheSize is passed even when it is null, that is, when the
                        // property was missing in setSpace.
                        String totalCacheSizeFormatted = JSpaceUIUtils.formatBigValue(_totalCacheSize);

                        String usedCacheFullStr = usedCacheSizeFormatted + " of " + totalCacheSizeFormatted;

                        cacheStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                                CACHE_STATISTICS_USED_CACHE_SIZE,
                                CACHE_STATISTICS_USED_CACHE_SIZE,
                                usedCacheSize, usedCacheFullStr));

                        // Off-heap usage is formatted as bytes. The configured threshold is
                        // appended only when it was present in the space properties.
                        JSpaceUIUtils.FormattedValue offHeapCacheUsedBytesFormattedValue = JSpaceUIUtils.formatBytesBigValue(offHeapCacheUsedBytes);

                        String offHeapCacheUsedBytesFullStr = _offHeapCacheMemoryThreshold == null ? offHeapCacheUsedBytesFormattedValue.toString() :
                                offHeapCacheUsedBytesFormattedValue.toString() + " of "  + JSpaceUIUtils.formatBytesBigValue(_offHeapCacheMemoryThreshold);


                        cacheStatisticsWrappersList.add(new BlobStoreStatisticsWrapper(
                                CACHE_STATISTICS_OFFHEAP_CACHE_USED,
                                CACHE_STATISTICS_OFFHEAP_CACHE_USED,
                                offHeapCacheUsedBytes, offHeapCacheUsedBytesFullStr));

                        // The cache model is replaced only after all five rows are built, so the
                        // table never shows a partly built list.
                        _cacheStatisticsTableModel.setWrappersList(cacheStatisticsWrappersList, true);

                    }
                }
            }
        } catch (NoSuchObjectException e) {
            // NoSuchObjectException, ConnectException and ConnectIOException are RemoteExceptions
            // that indicate a lost or unreachable remote object. They are only logged at FINE, so
            // a periodic refresh does not show a dialog each time the space is down. These catches
            // must stay before the generic Exception catch.
            if (_logger.isLoggable(Level.FINE)) {
                _logger.log(Level.FINE, e.toString(), e);
            }
        } catch (ConnectException e) {
            if (_logger.isLoggable(Level.FINE)) {
                _logger.log(Level.FINE, e.toString(), e);
            }
        } catch (ConnectIOException e) {
            if (_logger.isLoggable(Level.FINE)) {
                _logger.log(Level.FINE, e.toString(), e);
            }
        } catch (Exception e) {
            // Any other failure, including ClassCastException from the metric casts, is logged.
            // Only the first one is shown through SpaceBrowser, because isExceptionShown then
            // blocks further dialogs.
            if (_logger.isLoggable(Level.FINE)) {
                _logger.log(Level.FINE, e.toString(), e);
            }
            if (!isExceptionShown) {
                SpaceBrowser.showException(e.toString(), e);
                isExceptionShown = true;
            }
        }
    }

    /**
     * Required by IRefreshable and deliberately empty. Refreshing is controlled entirely by
     * refreshPanel.
     */
    @Override
    public void setInvokeRefresh(boolean invokeRefresh) {
    }
}
