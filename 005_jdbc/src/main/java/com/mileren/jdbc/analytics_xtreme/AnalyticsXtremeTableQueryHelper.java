/*
 * Decides which storage layers, speed and batch, a query must read, based on each table's data
 * lifecycle policy, and supplies executors and reporting for those layers. The constructor turns
 * every configured policy into a PolicyData, keyed by table type. Each PolicyData holds the time
 * column, its time provider and a threshold instant fixed at construction time. calcRequiredLayers
 * compares a query's where conditions against that threshold, for a single table or for both sides
 * of a join. Callers then fetch an executor per layer with getExecutor or getJoinExecutor and pass
 * each finished QueryExecutionReport to report, which logs it, appends it to files and notifies
 * the configured listener.
 */
package com.mileren.jdbc.analytics_xtreme;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.analytics_xtreme.DataLifecyclePolicy;
import com.mileren.analytics_xtreme.Layer;
import com.mileren.analytics_xtreme.QueryExecutionReport;
import com.mileren.analytics_xtreme.internal.TimeProvider;
import com.mileren.jdbc.InsightEdgeQueryableContext;
import com.mileren.jdbc.InsightEdgeQueryableJoinContext;
import com.mileren.jdbc.InsightEdgeQueryableSingleTableContext;
import com.mileren.jdbc.exec.BatchJoinQueryExecutor;
import com.mileren.jdbc.exec.BatchQueryExecutor;
import com.mileren.jdbc.exec.InsightEdgeJoinQueryExecutor;
import com.mileren.jdbc.exec.InsightEdgeQuerySingleTableExecutor;
import com.mileren.jdbc.exec.SpaceJoinQueryExecutor;
import com.mileren.jdbc.exec.SpaceQueryExecutor;
import com.mileren.jdbc.rel.SimpleRexNode;
import com.mileren.start.SystemLocations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.openspaces.core.GigaSpace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles trivial logic for querying AnalyticsXtreme. This will serve the different table query executors.
 * As the helper query executes - it can also report to a log file and/or invoke a listener.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AnalyticsXtremeTableQueryHelper {

    // Shares its name with the java.util.logging logger that the constructor raises to FINEST in
    // verbose mode.
    private final Logger logger = LoggerFactory.getLogger("com.mileren.jdbc.AnalyticsXtreme");

    // Shared layer collections returned by the two-argument calcRequiredLayers; they are immutable
    // or fixed-size, so callers must not add to them.
    private static final Collection<Layer> speedOnly = Collections.singleton(Layer.SPEED);
    private static final Collection<Layer> batchOnly = Collections.singleton(Layer.BATCH);
    private static final Collection<Layer> speedAndBatch = Arrays.asList(Layer.SPEED, Layer.BATCH);
    private static final Collection<Layer> none = Collections.emptyList();

    private final AnalyticsXtremeConfiguration configuration;
    // Keyed by the table type names from the configuration, while the single-table and join
    // lookups use space type names, so those names must match exactly for a policy to apply.
    private Map<String, PolicyData> policyDataMap = new HashMap<>();

    private final BatchQueryExecutor batchQueryExecutor;
    private final BatchJoinQueryExecutor batchJoinQueryExecutor;

    private final Path reportLogPath;

    private final Path reportCsvPath;

    private AnalyticsXtremeTableQueryHelper(AnalyticsXtremeConfiguration configuration) {
        this.configuration = configuration;
        // One instant is captured so that every table's threshold and the batch executor share the
        // same reference time.
        Instant now = Clock.systemUTC().instant();
        List<DataLifecyclePolicy> tablePolicies = new ArrayList<>();
        configuration.getPolicies().forEach((tableType, policy) -> {
            PolicyData policyData = new PolicyData()
                    .setTimeColumn(policy.getTimeColumn())
                    .setTimeProvider(TimeProvider.of(policy.getTimeFormat()));
            policyData.setThresholdInstant(initThresholdInstant(policy, policyData.getTimeProvider(), now));

            tablePolicies.add(policy);
            policyDataMap.put(tableType, policyData);
        });
        // build only constructs the helper with a non-empty policy map, so get(0) always has an
        // element; both batch executors are built from the first policy in map iteration order.
        DataLifecyclePolicy tablePolicy = tablePolicies.get(0);
        batchQueryExecutor = new BatchQueryExecutor(tablePolicy, now);
        batchJoinQueryExecutor = new BatchJoinQueryExecutor(tablePolicy.getBatchDataSource());
        // Report paths stay null unless verbose mode is on, and report checks for null to skip
        // file output.
        reportLogPath = configuration.isVerbose() ? SystemLocations.singleton().home("logs", "analytics_xtreme.log") : null;
        reportCsvPath = configuration.isVerbose() ? SystemLocations.singleton().home("logs", "analytics_xtreme.csv") : null;
        if (configuration.isVerbose()) {
            java.util.logging.Logger.getLogger("com.mileren.jdbc.AnalyticsXtreme").setLevel(Level.FINEST);
        }
    }

    // A speed period starting with P, in any case, is an ISO-8601 duration subtracted from now:
    // with PT1H and now at 12:00Z the threshold is 11:00Z. Any other value is taken as an absolute
    // time and parsed by the policy's time provider, so it must match the policy's time format.
    private static Instant initThresholdInstant(DataLifecyclePolicy tablePolicy, TimeProvider timeProvider, Instant now) {
        String accelerationPeriod = tablePolicy.getSpeedPeriod();
        Duration accelerationDuration = accelerationPeriod.toUpperCase().startsWith("P") ? Duration.parse(accelerationPeriod) : null;
        return accelerationDuration != null ? now.minus(accelerationDuration) : timeProvider.parse(accelerationPeriod);
    }

    // Returns null rather than a helper when the configuration is null or has no policies, so
    // callers must null-check.
    public static AnalyticsXtremeTableQueryHelper build(AnalyticsXtremeConfiguration config) {
        return config != null && !config.getPolicies().isEmpty() ? new AnalyticsXtremeTableQueryHelper(config) : null;
    }

    // Creates the logs directory under the home location if needed and writes the CSV header only
    // when the file does not yet exist, so repeated calls do not duplicate it. The header columns
    // match the order of the line written by report, and I/O failures are rethrown unchecked.
    public static Path initCsvFile() {
        Path path = SystemLocations.singleton().home("logs", "analytics_xtreme.csv");
        if (!Files.exists(path.getParent())) {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
        if (!path.toFile().exists()) {
            appendLine(path,"startTime:timestamp,startTimeNumeric:long,duration:int,speedDuration:int,batchDuration:int,originalQuery:string,speedQuery:string,batchQuery:string"+System.lineSeparator());
        }
        return path;
    }
    /**
     * Compares the where conditions to the policy threshold: 2 means no layer, -1 speed only,
     * 1 batch only, anything else both layers.
     * @param whereItems where portions to check against the policy threshold
     * @param policyData policy to test the where conditions against
     * @return the layers that must be queried for the results
     */
    public Collection<Layer> calcRequiredLayers(SimpleRexNode whereItems, PolicyData policyData) {
        // The query wrapper parses where-clause time values with the policy's time provider, so
        // they compare against the threshold in the same format.
        AnalyticsXtremeQuery query = new AnalyticsXtremeQuery(whereItems, policyData.getTimeProvider());
        int result = query.compareToThreshold(policyData.getTimeColumn(), policyData.getThresholdInstant());
        if (result == AnalyticsXtremeQuery.NONE) {
            return none;
        }
        if (result == AnalyticsXtremeQuery.SPEED) {
            return speedOnly;
        }
        if (result == AnalyticsXtremeQuery.BATCH) {
            return batchOnly;
        }
        return speedAndBatch;
    }

    // A single-table context takes its layers straight from that table's policy, and any other
    // context is cast to a join context. For a join, each side is checked against its own policy,
    // and a side without a policy contributes no layers. If only one side yields layers, those are
    // used; if both do, they must be the same set or an exception is thrown. For example, left
    // {SPEED} with right {SPEED, BATCH} fails, while {SPEED} with an unpolicied right side yields
    // {SPEED}.
    public Collection<Layer> calcRequiredLayers(InsightEdgeQueryableContext context) throws AnalyticsXtremeException {
        Collection<Layer> resultsLayers = new ArrayList<>();
        if (context instanceof InsightEdgeQueryableSingleTableContext) {
            InsightEdgeQueryableSingleTableContext singleContext = (InsightEdgeQueryableSingleTableContext) context;
            resultsLayers.addAll(calcRequiredLayers(singleContext.getWhereItems(), policyDataMap.get(singleContext.getTable().getSpaceTypeName())));
        } else {
            InsightEdgeQueryableJoinContext joinContext = (InsightEdgeQueryableJoinContext) context;
            PolicyData leftPolicyData = policyDataMap.get(joinContext.getJoinLeftTypeName());
            Collection<Layer> leftLayers = leftPolicyData != null ?
                    calcRequiredLayers(joinContext.getLeftWhereItems(), leftPolicyData) : new ArrayList<>();
            PolicyData rightPolicyData = policyDataMap.get(joinContext.getJoinRightTypeName());
            Collection<Layer> rightLayers = rightPolicyData != null ?
                    calcRequiredLayers(joinContext.getRightWhereItems(), rightPolicyData) : new ArrayList<>();

            if (leftLayers.isEmpty()) {
                resultsLayers.addAll(rightLayers);
            } else {
                // containsAll in both directions tests set equality regardless of order.
                if (!rightLayers.isEmpty() && (!leftLayers.containsAll(rightLayers) || !rightLayers.containsAll(leftLayers))) {
                    throw new AnalyticsXtremeException("AnalyticsXtreme policies for these tables return mismatching tiers, the query cannot be executed");
                }
                resultsLayers.addAll(leftLayers);
            }
        }
        return resultsLayers;
    }

    // The speed executor is a shared static instance, while the batch executor is the one the
    // constructor built from the first policy.
    public InsightEdgeQuerySingleTableExecutor getExecutor(Layer layer) {
        switch (layer) {
            case SPEED:
                return SpaceQueryExecutor.instance;
            case BATCH:
                return batchQueryExecutor;
            default:
                throw new IllegalStateException("Unsupported layer " + layer);
        }
    }

    // Each speed call creates a new join executor bound to the given space, while batch calls
    // reuse the helper's single instance.
    public InsightEdgeJoinQueryExecutor getJoinExecutor(Layer layer, GigaSpace space) {
        switch (layer) {
            case SPEED:
                return new SpaceJoinQueryExecutor(space);
            case BATCH:
                return batchJoinQueryExecutor;
            default:
                throw new IllegalStateException("Unsupported layer " + layer);
        }
    }

    // Each enabled output runs in turn: the debug log, the plain log file, a CSV row, then the
    // listener. The report string is built at most once and reused between the debug log and the
    // log file.
    public void report(QueryExecutionReport report) {
        String reportStr = null;
        if (logger.isDebugEnabled()) {
            reportStr = report.toString();
            logger.debug("Query execution report: " + reportStr + " || sql: " + report.getSql());
        }
        if (reportLogPath != null) {
            if (reportStr == null) {
                reportStr = report.toString();
            }
            appendLine(reportLogPath, reportStr + System.lineSeparator());
        }
        if (reportCsvPath != null) {
            // A missing layer report counts as 0 ms and its query as N/A, so a query that ran on a
            // single layer still yields a full row.
            long speedDuration = report.getSpeedLayerReport() != null ? report.getSpeedLayerReport().getDuration().toMillis() : 0;
            long batchDuration =  report.getBatchLayerReport() != null ? report.getBatchLayerReport().getDuration().toMillis() : 0;
            DateTimeFormatter csvFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            String speedQuery = report.getSpeedLayerReport() != null && report.getSpeedLayerReport().getQuery() != null ? "\""+report.getSpeedLayerReport().getQuery()+"\"" : "N/A";
            String batchQuery = report.getBatchLayerReport() != null && report.getBatchLayerReport().getQuery() != null ? "\""+report.getBatchLayerReport().getQuery()+"\"" : "N/A";
            // Columns follow the header from initCsvFile: formatted start time, epoch millis of
            // the start time read as UTC, then total, speed and batch durations in ms, then the
            // quoted SQL and layer queries.
            String line = String.format("%s,%d,%d,%d,%d,%s,%s,%s%n",report.getStartTime().format(csvFormatter), report.getStartTime().toInstant(ZoneOffset.UTC).toEpochMilli(),
                    report.getExecutionDuration().toMillis(),speedDuration,batchDuration,"\""+report.getSql()+"\"",speedQuery,batchQuery);
            appendLine(reportCsvPath,line);
        }
        if (configuration.getListener() != null) {
            configuration.getListener().accept(report);
        }
    }

    // Opens with CREATE and APPEND, so the file is created on the first write and lines accumulate
    // across calls; bytes use the platform default charset, and I/O errors become unchecked
    // exceptions.
    private static void appendLine(Path path, String line) {
        try {
            Files.write(path, line.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Map<String, PolicyData> getPolicyDataMap() {
        return policyDataMap;
    }

    // Non-static inner class, so each instance is tied to an enclosing helper; the setters return
    // this for chaining, as the constructor uses them.
    public class PolicyData {
        private Instant thresholdInstant;
        private String timeColumn;
        private TimeProvider timeProvider;

        public PolicyData() {
        }

        public PolicyData(Instant thresholdInstant, String timeColumn, TimeProvider timeProvider) {
            this.thresholdInstant = thresholdInstant;
            this.timeColumn = timeColumn;
            this.timeProvider = timeProvider;
        }

        public Instant getThresholdInstant() {
            return thresholdInstant;
        }

        public String getTimeColumn() {
            return timeColumn;
        }

        public TimeProvider getTimeProvider() {
            return timeProvider;
        }

        public PolicyData setThresholdInstant(Instant thresholdInstant) {
            this.thresholdInstant = thresholdInstant;
            return this;
        }

        public PolicyData setTimeColumn(String timeColumn) {
            this.timeColumn = timeColumn;
            return this;
        }

        public PolicyData setTimeProvider(TimeProvider timeProvider) {
            this.timeProvider = timeProvider;
            return this;
        }

        /**
         * Renders the threshold in the table's own time format through its time provider.
         */
        public String getThresholdString() {
            return timeProvider.format(thresholdInstant);
        }
    }
}
