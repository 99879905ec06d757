/*
 * Builds and maintains batch indexes in the index space for every batch index policy found in the
 * configuration of a named AnalyticsXtreme space. setAxSpaceName must be called before init, which
 * connects to that space, registers the document types, works out each index's slice window from
 * the speed period, granularity and period, then hands loading to a four-thread pool and schedules
 * periodic eviction on a single thread. Loading marks the index Initializing in the table info
 * document, fills it from the batch data source and marks it Initialized; eviction removes and
 * trims entries slice by slice. close stops both executors.
 */
package com.mileren.analytics_xtreme.batch_index.pu;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.analytics_xtreme.AnalyticsXtremeService;
import com.mileren.analytics_xtreme.DataLifecyclePolicy;
import com.mileren.analytics_xtreme.batch_index.BatchIndexPolicy;
import com.mileren.analytics_xtreme.batch_index.BatchIndexUtils;
import com.mileren.analytics_xtreme.batch_index.IndexEntryDocument;
import com.mileren.analytics_xtreme.batch_index.IndexEvictChangeOperation;
import com.mileren.analytics_xtreme.batch_index.IndexState;
import com.mileren.analytics_xtreme.batch_index.statistics.IndexColumnStatsDocument;
import com.mileren.analytics_xtreme.batch_index.statistics.IndexTableInfoDocument;
import com.mileren.analytics_xtreme.internal.TimeProvider;
import com.mileren.analytics_xtreme.server.AnalyticsXtremeIndexException;
import com.mileren.client.ChangeResult;
import com.mileren.client.ChangeSet;
import com.mileren.client.WriteModifiers;
import com.mileren.internal.utils.StringUtils;
import com.mileren.internal.utils.concurrent.GSThreadFactory;
import com.torvelio.core.client.SQLQuery;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.openspaces.core.EntryAlreadyInSpaceException;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

public class BatchIndexPuHandler {


    /**
     * A single thread runs every scheduled eviction, so evictions for all indexes run one after
     * another.
     */
    private final ScheduledExecutorService evictionExecutorService =
            Executors.newSingleThreadScheduledExecutor(new GSThreadFactory("ax-batch-index-eviction", false));
    /**
     * Up to four indexes load at the same time; further load tasks wait in the pool's queue.
     */
    private final ExecutorService initExecutorService =
            Executors.newFixedThreadPool(4, new GSThreadFactory("ax-batch-index-init", false));
    private GigaSpace indexSpace ;

    private String axSpaceName;

    public BatchIndexPuHandler(GigaSpace indexSpace){
        this.indexSpace = indexSpace;
    }

    public void setAxSpaceName(String axSpaceName) {
        this.axSpaceName = axSpaceName;
    }

    public GigaSpace getIndexSpace() {
        return indexSpace;
    }

    public void setIndexSpace(GigaSpace indexSpace) {
        this.indexSpace = indexSpace;
    }

    public void init(){
        // Looks up the AnalyticsXtreme space by name, so axSpaceName must have been set before
        // this call.
        String connectionString=  "jini://*/*/" + axSpaceName;
        GigaSpace axSpace = new GigaSpaceConfigurer(new UrlSpaceConfigurer(connectionString)).create();
        try{
            // Taken once so every index handled in this run shares the same reference time.
            Instant now  = Clock.systemUTC().instant();
            AnalyticsXtremeConfiguration axConfiguration = AnalyticsXtremeService.proxy(axSpace).getConfiguration();
            for(Map.Entry<String, DataLifecyclePolicy> entry : axConfiguration.getPolicies().entrySet()){
                String typeName = entry.getKey();
                DataLifecyclePolicy policy = entry.getValue();
                // Each batch index of each policy gets its own type registration, slice window,
                // load task and eviction schedule.
                for(BatchIndexPolicy batchIndexPolicy : policy.getBatchIndexPolicies().values()){
                    String tableName = StringUtils.getSuffix(policy.getTypeName(), ".");
                    if(policy.getSpeedPeriod() == null || policy.getBatchIndexPolicies().isEmpty()){
                        throw new IllegalArgumentException(" can not create index for type "+typeName+" if a BatchIndexPolicy" +
                                " was not set in DataLifecyclePolicy");
                    }
                    registerIndexDocumentTypes(policy, tableName);
                    Instant mostRecentTimeSlice = getIndexMostRecentSlice(now, policy, batchIndexPolicy);
                    Instant firstSliceToEvict = getIndexOldestSlice(batchIndexPolicy, mostRecentTimeSlice);
                    // The index column name is passed as indexName, so it both names the SELECT
                    // column and is the key looked up in getBatchIndexPolicies during loading.
                    initIndex(policy,tableName, batchIndexPolicy.getColumnName(), mostRecentTimeSlice, firstSliceToEvict);
                    initEviction(tableName, batchIndexPolicy, firstSliceToEvict);
                }
            }
        } catch(Throwable t){
            // Any failure, including the IllegalArgumentException thrown in the loop above, comes
            // out as an IllegalArgumentException naming the connection string.
            throw new IllegalArgumentException(" could not create index - failed to get ax from "+connectionString, t);
        }

    }

    /**
     * Registers the shared table info type, the stats type for this table and one entry type per
     * batch index of the policy, each named table_index.
     */
    private void registerIndexDocumentTypes(DataLifecyclePolicy policy, String tableName) {
        //register IndexTableInfo spaceDocument type
        indexSpace.getTypeManager().registerTypeDescriptor(IndexTableInfoDocument.getTypeDesc());
        //register type descriptor for index stats
        indexSpace.getTypeManager().registerTypeDescriptor(IndexColumnStatsDocument.getTypeDesc(tableName));
        // register index document type for each batchindex policy
        for(Map.Entry<String,BatchIndexPolicy> entry : policy.getBatchIndexPolicies().entrySet()) {
            String indexName = entry.getKey();
            indexSpace.getTypeManager().registerTypeDescriptor(IndexEntryDocument.getIndexEntryTypeDesc(tableName, indexName, entry.getValue().isOrdered()));

        }
    }

    /**
     * Schedules an EvictionRunnable for one index at a fixed rate of one granularity. The first
     * run waits the eviction buffer (system property analyticsXtreme.batchIndex.evictionBuffer,
     * default five minutes) plus one granularity: with a one-hour granularity that is 65 minutes,
     * or 3,900,000 ms.
     */
    private void initEviction(String tableName, BatchIndexPolicy batchIndexPolicy,  Instant firstSliceToEvict){

        EvictionRunnable evictionRunnable = new EvictionRunnable(tableName, batchIndexPolicy.getColumnName(), firstSliceToEvict, batchIndexPolicy.getGranularity(), this );
        Duration evictionBufferPeriod = Duration.parse(System.getProperty("analyticsXtreme.batchIndex.evictionBuffer", "pt5m"));
        long initialDelay = evictionBufferPeriod.plus(batchIndexPolicy.getGranularity()).toMillis();
        // Eviction is skipped only when the property is exactly the string true.
        if(System.getProperty("com.mileren.batch.index.disable.eviction","false").equals("true")){
            BatchIndexUtils.logger.warn("Eviction thread is disabled");
        } else {
            BatchIndexUtils.logger.info("Starting eviction thread, firstSliceToEvict = "+firstSliceToEvict+", will evict first slice in  "+initialDelay);
            evictionExecutorService.scheduleAtFixedRate(evictionRunnable,
                    initialDelay,
                    batchIndexPolicy.getGranularity().toMillis(),
                    TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Loads one index asynchronously from the batch data source with rows whose time lies between
     * firstSlice and mostRecentSlice, both ends included. The index is marked Initializing before
     * the query and Initialized after it; since errors are only logged, a failure after the first
     * mark leaves the index Initializing.
     */
    private void initIndex(DataLifecyclePolicy policy, String tableName, String indexName, Instant mostRecentSlice, Instant firstSlice){
        initExecutorService.submit(() -> {
            try {
                BatchIndexUtils.logger.info("Starting to initialize batch index "+indexName+" of table "+tableName );
                BatchIndexPolicy indexPolicy = policy.getBatchIndexPolicies().get(indexName);
                String[] partitionColumns = policy.getBatchDataTarget().getPartitionColumns();

                markIndexAsInitializing(tableName, indexName);

                BatchIndexUtils.logger.info("Starting to initialize batch index "+indexName+" of type "+tableName );
                Class<?> timeColumnClass =  getTimeColumnClass(policy, tableName);
                TimeProvider timeProvider = TimeProvider.of(policy.getTimeFormat());
                // A null class means the table has no row with a time, so no rows are loaded but
                // the index is still marked initialized.
                if(timeColumnClass != null){
                    // ForEach is built from the sampled time class, the index space name, table,
                    // index, granularity and partition columns, and is passed to the query below.
                    ForEach forEachFunc = new ForEach((Class<Comparable>) timeColumnClass, indexSpace.getSpaceName(), tableName, indexName, indexPolicy.getGranularity(), Arrays.asList(partitionColumns));

                    // Selects the index column, the partition columns and the time column,
                    // skipping rows where any of them is null. Example with index customerId,
                    // partitions year and month and time column ts: SELECT
                    // customerId,year,month,ts FROM orders WHERE customerId IS NOT NULL AND year
                    // IS NOT NULL AND month IS NOT NULL AND ts IS NOT NULL AND ts >= ... AND ts <=
                    // ..., with both bounds formatted in the table's time format.
                    policy.getBatchDataSource().query(
                            "SELECT " + indexName + "," + String.join(",", partitionColumns) + "," + policy.getTimeColumn() +
                            " FROM " + tableName +
                            " WHERE " + indexName + " IS NOT NULL " +
                            "AND " + String.join(" IS NOT NULL AND ", partitionColumns) + " IS NOT NULL " +
                            "AND " + policy.getTimeColumn() + " IS NOT NULL " +
                            "AND " + policy.getTimeColumn() +
                            " >= '" + timeProvider.format(firstSlice) + "'" +
                            " AND " + policy.getTimeColumn() +
                            " <= '" + timeProvider.format(mostRecentSlice) + "'", tableName, forEachFunc);
                }

                markIndexAsInitialized(tableName, indexName);
                BatchIndexUtils.logger.info("Batch index "+indexName+" of table "+tableName+" initialized successfully");

            } catch (Throwable t){
                BatchIndexUtils.logger.error("could not initialize batch index"+indexName+" of table "+tableName, t);
            }
        });
    }

    /**
     * Retries the change until exactly one table info document is changed; this depends on
     * markIndexAsInitializing having created that document first.
     */
    private void markIndexAsInitialized(String tableName, String indexName) {
        boolean written = false;
        while(!written){
            ChangeResult<IndexTableInfoDocument> changeResult = indexSpace.change(IndexTableInfoDocument.getIdQuery(tableName),
                    new ChangeSet().custom(new SetIndexStateChangeOperation(indexName, IndexState.Initialized)));
            written = changeResult.getNumberOfChangedEntries() == 1;
        }
    }

    /**
     * Creates the table info document if none exists, otherwise changes its state for this index,
     * looping until one of the two succeeds. WRITE_ONLY makes a concurrent creation by another
     * load task fail with EntryAlreadyInSpaceException, so the loop reads again and takes the
     * change path; any other write error is logged and rethrown.
     */
    private void markIndexAsInitializing(String tableName, String indexName) {
        boolean written = false;
        while(!written) {
            IndexTableInfoDocument tableInfo = indexSpace.readById(IndexTableInfoDocument.getIdQuery(tableName));
            if (tableInfo == null) {
                Map<String, IndexState> initializationStatus = new ConcurrentHashMap<>();
                initializationStatus.put(indexName, IndexState.Initializing);
                tableInfo = new IndexTableInfoDocument().setTableName(tableName)
                        .setCurrentPartitions(new HashSet<>())
                        .setInitializationStatus(initializationStatus);

                try {
                    indexSpace.write(tableInfo, WriteModifiers.WRITE_ONLY);
                    written = true;
                } catch (EntryAlreadyInSpaceException exception) {
                    if (BatchIndexUtils.logger.isDebugEnabled()) {
                        BatchIndexUtils.logger.debug("write of IndexTableInfo failed, retry read");
                    }
                    written = false;
                } catch (Exception e) {
                    BatchIndexUtils.logger.error("write of IndexTableInfo failed", e);
                    throw e;
                }
            } else {
                ChangeResult<IndexTableInfoDocument> changeResult = indexSpace.change(IndexTableInfoDocument.getIdQuery(tableName),
                        new ChangeSet().custom(new SetIndexStateChangeOperation(indexName, IndexState.Initializing)));
                written = changeResult.getNumberOfChangedEntries() == 1;

            }
        }
    }

    /**
     * Removes slice timeSliceToEvict and every earlier slice from one index in two steps. Entries
     * whose newest slice is at or before it hold nothing newer and are removed whole; entries
     * whose oldest slice is at or before it are then trimmed by IndexEvictChangeOperation.
     * Failures are wrapped in AnalyticsXtremeIndexException.
     */
    public void evictTimeSlice(String tableName, String indexName, Instant timeSliceToEvict) {
        try {

            //
            // delete the slice from the index
            //
            if (BatchIndexUtils.logger.isDebugEnabled()) {
                BatchIndexUtils.logger.debug("evicting slice " + timeSliceToEvict + " from index " + IndexEntryDocument.getTypeName(tableName, indexName));
            }

            SQLQuery<IndexEntryDocument> sqlQuery = new SQLQuery<IndexEntryDocument>(IndexEntryDocument.getTypeName(tableName, indexName), "newestTimeSlice<= ?")
                    .setParameter(1, timeSliceToEvict);

            // With debug logging on, entries are taken rather than cleared so they can be logged;
            // both paths remove the same matching entries.
            if (BatchIndexUtils.logger.isDebugEnabled()) {
                IndexEntryDocument[] indexEntries = indexSpace.takeMultiple(sqlQuery);
                for (IndexEntryDocument indexEntry : indexEntries) {
                    BatchIndexUtils.logger.debug("evicted slices " + Arrays.toString(indexEntries) + "from " + IndexEntryDocument.getTypeName(tableName, indexName) + indexEntry.getIndexValue());
                }
            } else {
                indexSpace.clear(sqlQuery);
            }

            // Because it runs after the removal, this matches only entries whose newest slice is
            // later than the evicted one.
            indexSpace.change(new SQLQuery<IndexEntryDocument>(IndexEntryDocument.getTypeName(tableName, indexName), "oldestTimeSlice<= ?").setParameter(1, timeSliceToEvict),
                    new ChangeSet().custom(new IndexEvictChangeOperation(timeSliceToEvict)));

            if (BatchIndexUtils.logger.isDebugEnabled()) {
                BatchIndexUtils.logger.debug("successfully evicted " + timeSliceToEvict + " from index " + IndexEntryDocument.getTypeName(tableName, indexName));
            }

        } catch (Exception e){
            throw new AnalyticsXtremeIndexException("failed to evict slice "+timeSliceToEvict+" from index "+IndexEntryDocument.getTypeName(tableName, indexName), e);
        }
    }

    /**
     * Samples one row with a time to learn the runtime class of the time column values.
     */
    private Class<?> getTimeColumnClass(DataLifecyclePolicy policy, String tableName) {
        Collection<Object[]> timeColumnInstance = policy.getBatchDataSource().query("select "+policy
                .getTimeColumn()+" from "+tableName+" where "+policy.getTimeColumn()+" is not null limit 1", tableName);
        if(timeColumnInstance.isEmpty()){
            //table has no row with a time, no need to initialize index
            return null;
        }
        // Uses the single selected column of the sampled row.
        return timeColumnInstance.iterator().next()[0].getClass();

    }

    private String getSuffix(String s, String token) {
        int pos = s.lastIndexOf(token);
        return pos == -1 ? s : s.substring(pos + token.length());
    }



    /**
     * Returns the earliest slice kept in the index: the most recent slice minus the policy period,
     * so 10:00 with a period of one day gives 10:00 on the day before. The system property
     * com.mileren.batch.index.static.threshold, in yyyy-MM-dd_HH:mm:ss form, overrides this with a
     * fixed instant.
     */
    private Instant getIndexOldestSlice(BatchIndexPolicy batchIndexPolicy, Instant mostRecentTimeSlice) {
        Instant firstSliceToEvict;
        String indexThreshold;
        if((indexThreshold = System.getProperty("com.mileren.batch.index.static.threshold"))==null){
            firstSliceToEvict = mostRecentTimeSlice.minus(batchIndexPolicy.getPeriod());
        } else{
            firstSliceToEvict = TimeProvider.of("yyyy-MM-dd_HH:mm:ss").parse(indexThreshold);
        }
        return firstSliceToEvict;
    }

    /**
     * Returns the newest slice the batch index covers. A speedPeriod that parses with the table's
     * time format is taken as a fixed instant; otherwise it is read as an ISO-8601 duration and
     * subtracted from now, so now 12:00 and PT2H give 10:00. Either instant is then passed to
     * calculateTimeSlice with the index granularity.
     */
    private Instant getIndexMostRecentSlice(Instant now, DataLifecyclePolicy policy, BatchIndexPolicy batchIndexPolicy) {
        TimeProvider timeProvider = TimeProvider.of(policy.getTimeFormat());
        Optional<Instant> optionalInstant = timeProvider.tryParse(policy.getSpeedPeriod());
        if(optionalInstant.isPresent()){
            BatchIndexUtils.logger.info(String.format( "speedPeriod for table %s is a fixed instant (%s) - this is supported for testing purposes only and will not be copied or evicted" , policy.getTypeName(), policy.getSpeedPeriod()));
            Instant timestamp = optionalInstant.get();
            return BatchIndexUtils.calculateTimeSlice(batchIndexPolicy.getGranularity(), timestamp);
        } else{
            Duration speedPeriod = Duration.parse(policy.getSpeedPeriod());
            return BatchIndexUtils.calculateTimeSlice(batchIndexPolicy.getGranularity(), now.minus(speedPeriod));
        }
    }

    /**
     * shutdownNow stops scheduled evictions and interrupts loads in progress; queued loads that
     * have not started are dropped.
     */
    public void close() throws IOException {
        evictionExecutorService.shutdownNow();
        initExecutorService.shutdownNow();
    }
}
