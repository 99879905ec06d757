/*
 * Runs single-table queries, including aggregations, against a batch data source, first trying to
 * narrow them with batch indexes that map values of indexed columns to partition values. The
 * constructor keeps, for each index, a threshold instant and its policy, plus the table's
 * partition columns. When a query has WHERE items and indexes exist, a condition tree that does
 * not already reference a partition column is walked. Each comparison on an indexed column is
 * looked up in the index service, provided the query's time range starts at or after that index's
 * threshold, and is rewritten in place to "original AND (partition equalities OR ...)". The
 * rewritten tree replaces the context's where clause before toSql builds the statement; an EMPTY
 * outcome returns no rows without calling the data source.
 */
package com.mileren.jdbc.exec;

import com.mileren.analytics_xtreme.DataLifecyclePolicy;
import com.mileren.analytics_xtreme.batch_index.BatchIndexPolicy;
import com.mileren.analytics_xtreme.batch_index.service.BatchIndexService;
import com.mileren.analytics_xtreme.batch_index.service.BatchPartitionValues;
import com.mileren.analytics_xtreme.batch_index.service.QueryOperator;
import com.mileren.analytics_xtreme.internal.TimeProvider;
import com.mileren.analytics_xtreme.server.AnalyticsXtremeIndexUninitializedException;
import com.mileren.analytics_xtreme.spi.BatchDataSource;
import com.mileren.internal.utils.ObjectConverter;
import com.mileren.jdbc.InsightEdgeQueryableSingleTableContext;
import com.mileren.jdbc.InsightEdgeTable;
import com.mileren.jdbc.TimeRange;
import com.mileren.jdbc.analytics_xtreme.AnalyticsXtremeQuery;
import com.mileren.jdbc.rel.SimpleRexNode;
import com.mileren.utils.Pair;

import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.sql.SqlKind;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.SpaceProxyConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchQueryExecutor implements InsightEdgeQuerySingleTableExecutor {
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());
    private final BatchDataSource dataSource;
    private final String timeColumn;
    private final TimeProvider timeProvider;
    private String indexSpaceName;
    /**
     * Holds, for each index name, its threshold and policy in the policies' iteration order; it
     * stays null when the policy has no batch indexes, and that null switches index use off
     * entirely.
     */
    private Map<String, Pair<Instant, BatchIndexPolicy>> indexPolicies;
    /**
     * Filled only when indexes exist, so it is read only on paths already guarded by indexPolicies
     * being non-null.
     */
    private List<String> partitionColumns;
    /**
     * Created lazily by getIndex on first use and then reused for this executor.
     */
    private BatchIndexService index;
    /**
     * INVOKED means the where tree was rewritten with partition hints; EMPTY means the index found
     * no matching partitions; UN_INITIALIZED means the index was not valid, so the query runs
     * unchanged; NOT_INVOKED means no index applied.
     */
    private enum IndexInvocationStatus {
        INVOKED,
        EMPTY,
        UN_INITIALIZED,
        NOT_INVOKED
    }

    public BatchQueryExecutor(DataLifecyclePolicy tablePolicy, Instant now) {
        this.dataSource = tablePolicy.getBatchDataSource();
        this.timeColumn = tablePolicy.getTimeColumn();
        this.timeProvider = TimeProvider.of(tablePolicy.getTimeFormat());
        if (!tablePolicy.getBatchIndexPolicies().isEmpty()) {
            indexPolicies = new LinkedHashMap<>();
            indexSpaceName = tablePolicy.getBatchIndexSpaceName();
            for (Map.Entry<String, BatchIndexPolicy> entry : tablePolicy.getBatchIndexPolicies().entrySet()) {
                BatchIndexPolicy indexPolicy = entry.getValue();
                Instant indexThresholdInstant = getIndexThreshold(tablePolicy, now, entry);
                indexPolicies.put(entry.getKey(), new Pair<>(indexThresholdInstant, indexPolicy));
                // Partition columns belong to the batch data target rather than to any one index,
                // so they are read only once.
                if (partitionColumns == null) {
                    partitionColumns = Arrays.<String>asList(tablePolicy.getBatchDataTarget().getPartitionColumns());
                }
            }
        }
    }

    /**
     * Without the system property, the threshold is now minus the speed period (an ISO-8601
     * duration such as "PT1H") minus the index period; with now at 12:00, "PT1H" and a one-day
     * period, it is 11:00 on the previous day. When the property is set, its value is parsed with
     * the pattern "yyyy-MM-dd_HH:mm:ss" and used for every index.
     */
    private Instant getIndexThreshold(DataLifecyclePolicy tablePolicy, Instant now, Map.Entry<String, BatchIndexPolicy> entry) {
        String indexThreshold;
        if ((indexThreshold = System.getProperty("com.mileren.batch.index.static.threshold")) == null) {
            return now.minus(Duration.parse(tablePolicy.getSpeedPeriod()))
                    .minus(entry.getValue().getPeriod());
        } else {
            return TimeProvider.of("yyyy-MM-dd_HH:mm:ss").parse(indexThreshold);
        }
    }

    @Override
    public Enumerable<Object> executeQuery(InsightEdgeQueryableSingleTableContext context) {
        return getEnumerableObjectsFromQuery(context);
    }

    private Enumerable<Object> getEnumerableObjectsFromQuery(InsightEdgeQueryableSingleTableContext context) {
        IndexInvocationStatus invocationStatus = IndexInvocationStatus.NOT_INVOKED;
        // Index lookup is attempted only when the query has WHERE items and the table has at least
        // one index.
        if ((context.getWhereItems() != null) && (indexPolicies != null)) {
            if (logger.isDebugEnabled()) {
                logger.debug("AX query before invoking index: " + toSql(context));
            }
            invocationStatus = invokeIndexIfExist(context);
        }
        // The SQL is built after index invocation so any rewritten where clause is included.
        String sql = toSql(context);

        context.setModifiedQuery(sql);
        if (logger.isDebugEnabled()) {
            logger.debug("AX Batch query index invocation status =  " + invocationStatus + ", final query = " + sql);
        }
        // EMPTY skips the data source call, but the modified query has already been stored on the
        // context.
        if (invocationStatus.equals(IndexInvocationStatus.EMPTY)) {
            return Linq4j.emptyEnumerable();
        }
        Collection<Object[]> collectionResults = dataSource.query(sql, context.getTable().getName());

        int queryFieldCount = context.collectQueryFieldNames().size();
        Collection results = BatchQueryExecutorUtils.getResultsCollectionForEdgeScenarios(collectionResults, queryFieldCount);

        return Linq4j.asEnumerable(results);
    }


    private IndexInvocationStatus invokeIndexIfExist(InsightEdgeQueryableSingleTableContext context) {
        // A query that already filters on a partition column is left untouched and no index is
        // consulted.
        if (hasPartitionColumnCondition(context.getWhereItems())) {
            return IndexInvocationStatus.NOT_INVOKED;
        }

        // The time range comes from the conditions on the table's time column; checkRange later
        // compares its lower bound with each index's threshold.
        TimeRange queryTimeRange = getQueryTimeRange(context.getWhereItems());
        IndexInvocationStatus invocationStatus = enhanceNodeWithIndexValues(context, context.getWhereItems(), queryTimeRange);

        // Only a rewritten tree is printed back into the context; every other status leaves the
        // original where clause in place.
        if (invocationStatus.equals(IndexInvocationStatus.INVOKED)) {
            String newWhereClause = context.getWhereItems().printSimpleRexNode(context.getTable().getName());
            context.setWhereClause(newWhereClause);
        }
        return invocationStatus;
    }

    private TimeRange getQueryTimeRange(SimpleRexNode whereItems) {
        AnalyticsXtremeQuery query = new AnalyticsXtremeQuery(whereItems, timeProvider);
        return query.compareNode(whereItems, timeColumn);
    }

    /**
     * The index is used only when the query has a lower time bound at or after the index
     * threshold: with a threshold of 11:00, a lower bound of 11:00 passes, 10:59 fails, and no
     * lower bound fails.
     */
    private boolean checkRange(String indexName, TimeRange queryTimeRange) {
        Instant indexThreshold = indexPolicies.get(indexName).getFirst();
        boolean inRange = (queryTimeRange.getLowerBound() != null) && (queryTimeRange.getLowerBound().isAfter(indexThreshold)
                || queryTimeRange.getLowerBound().equals(indexThreshold));

        if (logger.isDebugEnabled()) {
            logger.debug("matching query range [" + queryTimeRange.getLowerBound() + "," + queryTimeRange.getUpperBound() + "] against index threshold " + indexThreshold);
        }
        return inRange;
    }

    private Set<BatchPartitionValues> getIndexHint(InsightEdgeTable table, String indexName, String indexValueStr, TimeRange queryTimeRange, SqlKind operation) {

        String tableName = table.getName();

        // An index that is not valid is reported as uninitialized, so the caller queries the batch
        // source without it.
        if (!getIndex().isValid(tableName, indexName)) {
            throw new AnalyticsXtremeIndexUninitializedException("Batch index for column " + tableName + "." + indexName + " is accessed but not initialized");
        }

        // The query range is widened or aligned to the index's time-slice granularity before the
        // lookup; the sliced bounds are passed to the index.
        TimeRange timeSlicesRange = queryTimeRange.getTimeSlicesRange(indexPolicies.get(indexName).getSecond().getGranularity());

        return getIndex().queryIndex(tableName, indexName, convertStringToObject(table, indexName, indexValueStr), sqlKindToQueryOperator(operation), timeSlicesRange.getLowerBound(), timeSlicesRange.getUpperBound());
    }

    /**
     * Maps the five comparison kinds to index operators and returns null for any other kind;
     * enhanceNodeWithIndexValues calls this only for those five.
     */
    private QueryOperator sqlKindToQueryOperator(SqlKind operation) {
        switch (operation) {
            case EQUALS:
                return QueryOperator.EQUAL;
            case GREATER_THAN:
                return QueryOperator.GREATER_THAN;
            case GREATER_THAN_OR_EQUAL:
                return QueryOperator.GREATER_EQUAL;
            case LESS_THAN:
                return QueryOperator.LESS_THAN;
            case LESS_THAN_OR_EQUAL:
                return QueryOperator.LESS_EQUAL;
            default:
                return null;
        }
    }

    /**
     * The column type is found by a case-insensitive name match, where the last match wins, and
     * the string is converted to the class named by that type.
     */
    private Object convertStringToObject(InsightEdgeTable table, String indexName, String indexValueStr) {
        String[] propertiesNames = table.getTypeDescriptor().getPropertiesNames();
        String[] propertiesTypes = table.getTypeDescriptor().getPropertiesTypes();
        String indexType = null;
        for (int i = 0; i < propertiesNames.length; i++) {
            if (propertiesNames[i].equalsIgnoreCase(indexName)) {
                indexType = propertiesTypes[i];
            }
        }
        try {
            return ObjectConverter.convert(indexValueStr, Class.forName(indexType));
        } catch (SQLException | ClassNotFoundException e) {
            throw new RuntimeException("Failed to convert value " + indexValueStr + " of field " + indexName + " from String to " + indexType, e);
        }
    }

    private BatchIndexService getIndex() {
        if (index == null) {
            index = BatchIndexService.proxy(new GigaSpaceConfigurer(new SpaceProxyConfigurer(indexSpaceName)).create());
        }
        return index;
    }

    /**
     * Walks the condition tree and returns true if any column reference names a partition column,
     * ignoring case. A node with a null kind or value returns false without visiting its operands,
     * and all operands are visited even after a match.
     */
    private boolean hasPartitionColumnCondition(SimpleRexNode node) {
        if (node == null || node.getSqlKind() == null || node.getValue() == null) {
            return false;
        }
        if (node.getSqlKind().equals(SqlKind.INPUT_REF) && partitionColumns.stream().anyMatch(s -> s.equalsIgnoreCase(node.getValue()))) {
            return true;
        }

        boolean result = false;
        if (node.getOperands() != null) {
            for (SimpleRexNode operand : node.getOperands()) {

                result |= hasPartitionColumnCondition(operand);
            }
        }
        return result;
    }


    /**
     * Rewrites comparisons in place and reports the combined status of the subtree. A comparison
     * qualifies only when its first operand is a column reference whose name is an index key,
     * matched case-sensitively. Any other node kind is treated as a connective and its operands
     * are processed recursively.
     */
    private IndexInvocationStatus enhanceNodeWithIndexValues(InsightEdgeQueryableSingleTableContext context, SimpleRexNode node, TimeRange queryTimeRange) {
        if (node == null || node.getOperands() == null) {
            return IndexInvocationStatus.NOT_INVOKED;
        }
        IndexInvocationStatus invocationStatus = IndexInvocationStatus.NOT_INVOKED;
        if (node.getSqlKind().equals(SqlKind.EQUALS) || node.getSqlKind().equals(SqlKind.GREATER_THAN) || node.getSqlKind().equals(SqlKind.GREATER_THAN_OR_EQUAL) ||
                node.getSqlKind().equals(SqlKind.LESS_THAN) || node.getSqlKind().equals(SqlKind.LESS_THAN_OR_EQUAL)) {
            SimpleRexNode left = node.getOperands().get(0);
            SimpleRexNode right = node.getOperands().get(1);
            if (left.getSqlKind().equals(SqlKind.INPUT_REF) && indexPolicies.keySet().contains(left.getValue())) {
                String indexName = left.getValue();
                if (checkRange(indexName, queryTimeRange)) {
                    Set<BatchPartitionValues> indexHints;
                    try {
                        String indexValue = right.getValue();
                        // The value used for the lookup is the text inside the first pair of
                        // single quotes, so "'EU'" gives EU; an unquoted value such as 42 is
                        // passed through as is.
                        Pattern pattern = Pattern.compile("'(.*?)'");
                        Matcher matcher = pattern.matcher(indexValue);

                        indexHints = getIndexHint(context.getTable(), indexName, matcher.find() ? matcher.group(1) : indexValue, queryTimeRange, node.getSqlKind());
                        if (indexHints.isEmpty()) {
                            // An empty hint set means no partition holds a match for this
                            // comparison; the caller decides what that means for the query.
                            return IndexInvocationStatus.EMPTY;
                        }
                    } catch (AnalyticsXtremeIndexUninitializedException e) {
                        logger.warn("tried to invoke index for condition " + indexName + "=" + right.getValue() + " but index is'nt initialized yet", e);
                        return IndexInvocationStatus.UN_INITIALIZED;
                    }
                    // The node is mutated into an AND instead of being replaced, so the parent's
                    // reference stays valid; its first operand is a new node built from the
                    // original comparison.
                    ArrayList<SimpleRexNode> operands = new ArrayList<>(2);
                    operands.add(new SimpleRexNode(node));
                    operands.add(generateOrNode(indexHints));
                    node.setSqlKind(SqlKind.AND);
                    node.setValue("AND");
                    node.setOperands(operands);
                    return IndexInvocationStatus.INVOKED;
                }
            }
        } else {
            for (SimpleRexNode operand : node.getOperands()) {
                IndexInvocationStatus opStatus = enhanceNodeWithIndexValues(context, operand, queryTimeRange);
                // An operand that matches nothing empties an AND only; under OR or NOT other rows
                // may still match.
                if (opStatus.equals(IndexInvocationStatus.EMPTY) && !node.getSqlKind().equals(SqlKind.AND)) {
                    opStatus = IndexInvocationStatus.NOT_INVOKED;
                }
                // Statuses from sibling operands are merged, so one INVOKED operand makes the
                // whole subtree INVOKED.
                invocationStatus = consolidateStatus(invocationStatus, opStatus);
            }
        }
        return invocationStatus;

    }

    /**
     * Precedence is INVOKED, then UN_INITIALIZED, then EMPTY, then NOT_INVOKED; for example,
     * AND(EMPTY, INVOKED) yields INVOKED, so the query runs with the rewritten clause and does not
     * return empty.
     */
    private IndexInvocationStatus consolidateStatus(IndexInvocationStatus invocationStatus, IndexInvocationStatus opStatus) {
        if (invocationStatus.equals(IndexInvocationStatus.INVOKED) || opStatus.equals(IndexInvocationStatus.INVOKED)) {
            return IndexInvocationStatus.INVOKED;
        } else if (invocationStatus.equals(IndexInvocationStatus.UN_INITIALIZED) || opStatus.equals(IndexInvocationStatus.UN_INITIALIZED)) {
            return IndexInvocationStatus.UN_INITIALIZED;
        } else if (invocationStatus.equals(IndexInvocationStatus.EMPTY) || opStatus.equals(IndexInvocationStatus.EMPTY)) {
            return IndexInvocationStatus.EMPTY;
        } else {
            return IndexInvocationStatus.NOT_INVOKED;
        }
    }

    /**
     * Each hint becomes an AND of column = value equalities, and the hints are joined under one
     * OR; hints for region EU and day 3 become (region = 'EU' AND day = 3). Callers pass only
     * non-empty sets, because an empty set returns EMPTY earlier.
     */
    private SimpleRexNode generateOrNode(Set<BatchPartitionValues> indexHints) {
        List<SimpleRexNode> orList = new ArrayList<>(indexHints.size());
        for (BatchPartitionValues indexHint : indexHints) {
            SimpleRexNode andNode = new SimpleRexNode();
            andNode.setSqlKind(SqlKind.AND);
            ArrayList<SimpleRexNode> andOperands = new ArrayList<>(indexHint.getColumns().size());
            for (String column : indexHint.getColumns()) {
                SimpleRexNode partition = new SimpleRexNode(SqlKind.INPUT_REF, column, null);
                ArrayList<SimpleRexNode> ops = new ArrayList<>(2);
                ops.add(partition);
                String valueString = indexHint.getValues().get(column).toString();
                // String values are quoted with embedded quotes doubled, so O'Brien becomes
                // 'O''Brien'; any other value is written with toString.
                ops.add(new SimpleRexNode(SqlKind.LITERAL, indexHint.getValues().get(column) instanceof String ? "'" + valueString.replace("'", "''") + "'" : valueString, null));
                SimpleRexNode equals = new SimpleRexNode(SqlKind.EQUALS, "=", ops);
                andOperands.add(equals);
            }
            andNode.setOperands(andOperands);
            orList.add(andNode);
        }

        return new SimpleRexNode(SqlKind.OR, "OR", orList);
    }

    @Override
    public Enumerable<Object> executeAggregation(InsightEdgeQueryableSingleTableContext context) {
        // This SQL is built only for the log line; getEnumerableObjectsFromQuery builds it again
        // after any index rewrite.
        String sql = toSql(context);
        logger.debug("Aggregation query: " + sql);
        return getEnumerableObjectsFromQuery(context);
    }

    private String toSql(InsightEdgeQueryableSingleTableContext context) {
        String projection = getProjection(context);
        String tableName = context.getTable().getName();
        // The added where clause always leads, and the context's own clause, if any, is wrapped in
        // parentheses after it.
        String whereClause = (context.getWhereClause().isEmpty() ? " WHERE " + context.getAddToWhereClause()
                : " WHERE " + context.getAddToWhereClause() + " AND (" + context.getWhereClause() + ")");
        String limitClause = "";

        if (context.getLimitOffsetClause() != null && !context.getLimitOffsetClause().isEmpty()) {
            // the limit is the number that ends the clause "rownum < N", reduced by one
            String strLimitValue = context.getLimitOffsetClause().substring(context.getLimitOffsetClause().lastIndexOf(' ') + 1);
            // For example, a clause ending in "11" yields LIMIT 10; a final token that is not an
            // integer makes Integer.valueOf throw NumberFormatException.
            int limitValue = Integer.valueOf(strLimitValue) - 1;

            limitClause = (" LIMIT " + limitValue);
        }
        String orderByPart = context.getOrder().isEmpty() ? "" : " ORDER BY " + String.join(",", context.getOrder());
        String groupByPart = context.getGroups().isEmpty() ? "" : " GROUP BY " + String.join(",", context.getGroups());
        // The clauses are appended in the order SQL requires: WHERE, GROUP BY, ORDER BY, LIMIT.
        return "SELECT " + projection
                + " FROM " + tableName
                + whereClause
                + groupByPart
                + orderByPart
                + limitClause
                ;
    }


    private String getProjection(InsightEdgeQueryableSingleTableContext context) {
        List<String> stringList = new LinkedList<>();

        List<Map.Entry<String, List<String>>> aggFuncs = context.getAggregationFunctions();
        List<String> queryFieldNames = context.collectQueryFieldNames();

        String autoGeneratedIdColumnName = BatchQueryExecutorUtils.getAutoGeneratedIdColumnName(context.getTable().getTypeDescriptor());

        for (String queryFieldName : queryFieldNames) {
            if (queryFieldName.equals(autoGeneratedIdColumnName)) {
                stringList.add("'' AS " + queryFieldName);
            } else if (context.getAggregationCallNames().contains(queryFieldName)) {
                // The first call name equal to the field picks the function; break stops at that
                // match.
                for (int i = 0; i < context.getAggregationFunctions().size(); i++) {
                    if (queryFieldName.equals(context.getAggregationCallNames().get(i))) {
                        Map.Entry<String, List<String>> entry = aggFuncs.get(i);
                        List<String> aggArgs = entry.getValue();
                        String argValue;
                        if (aggArgs.size() == 0) {
                            argValue = "*";    // COUNT(*)
                        } else {
                            argValue = entry.getValue().get(0);
                        }
                        String aggProj = entry.getKey() + "(" + argValue + ")";
                        // AVG and SUM are cast to the primitive type of the field's boxed class,
                        // so the batch source returns the expected numeric type; a class with no
                        // primitive type, such as BigDecimal, is left uncast.
                        if (entry.getKey().equalsIgnoreCase("AVG") || entry.getKey().equalsIgnoreCase("SUM")) {
                            String aggColumnType = getCastAggColumnType(context.getFields().get(context.getAggregationCallNames().get(i)).getName());
                            // For example, SUM(price) on a field of class java.lang.Double becomes
                            // "CAST(SUM(price) AS double )"; when no type is found, the plain call
                            // is kept.
                            String castProj = aggColumnType == null ? aggProj : "CAST(" + aggProj + " AS " + aggColumnType + " )";
                            stringList.add(castProj);
                        } else {
                            stringList.add(aggProj);
                        }
                        break;
                    }
                }
            } else {
                stringList.add(queryFieldName);
            }
        }
        // With no fields requested, "*" is projected so the statement is still valid SQL.
        if (stringList.isEmpty()) {
            stringList.add("*");
        }
        return String.join(",", stringList);
    }

    private String getCastAggColumnType(String aggColumnType) {
        try {
            // This reads the static TYPE of a wrapper class; for example, java.lang.Integer gives
            // "int". For classes without TYPE it logs a warning and returns null.
            return Class.forName(aggColumnType).getField("TYPE").get(null).toString();
        } catch (NoSuchFieldException | IllegalAccessException | ClassNotFoundException e) {
            logger.warn(e.getMessage());
            return null;
        }
    }
}
