/*
 * Lets Calcite run single-table (flat or aggregated) queries and join queries against a space
 * table. If no AnalyticsXtreme policy covers the involved tables, the query goes straight to the
 * space executor. Otherwise `executeAnalyticsXtreme` asks the helper which layers are needed and
 * runs a cloned context per layer. Each clone carries a time-column condition: below the threshold
 * for BATCH, at or above it for SPEED. When more than one layer runs, their results are merged and
 * a timed execution report is handed to the helper. Before the split, AVG may be rewritten as SUM
 * plus COUNT, and select-all becomes an explicit field list.
 */
package com.mileren.jdbc;

import com.mileren.analytics_xtreme.Layer;
import com.mileren.analytics_xtreme.LayerQueryExecutionReport;
import com.mileren.analytics_xtreme.QueryExecutionReport;
import com.mileren.internal.utils.StringUtils;
import com.mileren.jdbc.analytics_xtreme.AnalyticsXtremeResultsAggregator;
import com.mileren.jdbc.analytics_xtreme.AnalyticsXtremeTableQueryHelper;
import com.mileren.jdbc.exec.SpaceJoinQueryExecutor;
import com.mileren.jdbc.exec.SpaceQueryExecutor;
import com.mileren.jdbc.exec.join.condition.JoinNode;
import com.mileren.jdbc.rel.DynamicParam;
import com.mileren.jdbc.rel.SimpleRexNode;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.DataContext;
import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.AvaticaStatement;
import org.apache.calcite.avatica.AvaticaStatementHelper;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.impl.AbstractTableQueryable;

public class InsightEdgeQueryable<T> extends AbstractTableQueryable<T> {

    /**
     * Null when no AnalyticsXtreme configuration exists, which `isAXNotConfiguredForTable` treats
     * as not configured.
     */
    private final AnalyticsXtremeTableQueryHelper axQueryHelper;
    private final AnalyticsXtremeResultsAggregator resultsAggregator = new AnalyticsXtremeResultsAggregator();
    /**
     * The system-default-zone clock that stamps every start and finish time in the reports.
     */
    private final Clock clock;
    private final String sql;

    InsightEdgeQueryable(QueryProvider queryProvider, SchemaPlus schema, InsightEdgeTable table, String tableName) {
        super(queryProvider, schema, table, tableName);
        axQueryHelper = AnalyticsXtremeTableQueryHelper.build(table.getSchema().getAnalyticsXtremeConfig());
        clock = Clock.systemDefaultZone();
        final AvaticaConnection connection = (AvaticaConnection) queryProvider;
        final Map<Integer, AvaticaStatement> statementMap = connection.statementMap;
        // Records the SQL text only when the connection holds exactly one statement and it sits
        // under key 0. Otherwise the reports show "N/A".
        this.sql = statementMap.size() != 1 || statementMap.get(0) == null
                ? "N/A"
                : AvaticaStatementHelper.getSignature(statementMap.get(0)).sql;
    }

    @Override
    public Enumerator<T> enumerator() {
        return null;
    }

    private InsightEdgeTable getTable() {
        return (InsightEdgeTable) table;
    }

    public Enumerable<Object> findFlatOrAggregated(
            DataContext dataContext, List<Map.Entry<String, Class>> fields, List<String> projectionFields, String whereClause,
            SimpleRexNode whereItems, String limitOffsetClause, List<DynamicParam> dynamicParams, List<String> order, List<String> aggregationCallNames,
            List<Map.Entry<String, List<String>>> aggregationFunctions, List<String> groups) {

        // The field list becomes an insertion-ordered map, so later select-all handling keeps
        // column order.
        InsightEdgeQueryableSingleTableContext context =
                new InsightEdgeQueryableSingleTableContext(dataContext, getTable(), toMap(fields), projectionFields, whereClause, whereItems, limitOffsetClause, dynamicParams, order)
                        .setAggregationCallNames(aggregationCallNames).setAggregationFunctions(aggregationFunctions).setGroups(groups);

        return isAXNotConfiguredForTable(getTable().getSpaceTypeName())
                ? SpaceQueryExecutor.instance.execute(context)
                : executeAnalyticsXtreme(context);
    }

    private boolean isAXNotConfiguredForTable(String tableName) {
        // A table counts as configured only if the helper exists and its policy map has an entry
        // under this exact space type name.
        return axQueryHelper == null || axQueryHelper.getPolicyDataMap().get(tableName) == null;
    }

    private Enumerable<Object> executeAnalyticsXtreme(InsightEdgeQueryableContext context) {

        QueryExecutionReport.Builder reportBuilder = QueryExecutionReport.builder()
                .sql(sql)
                .startTime(LocalDateTime.now(clock));

        // If no layer is needed, an empty result is returned and no report is sent.
        Collection<Layer> layers = axQueryHelper.calcRequiredLayers(context);

        if (layers.isEmpty())
            return Linq4j.emptyEnumerable();

        final List<Enumerable<Object>> results = new ArrayList<>(layers.size());

        // With more than one layer, a per-layer AVG cannot simply be merged, so single-table
        // averages are split into SUM and COUNT. The original names and functions stay on the
        // context, which the aggregator receives.
        if (layers.size() > 1 && context.hasAggregations()) {
            context = handleAvgAggQuery(context);
        } else if (!context.hasAggregations() && !context.hasProjectionFields()) {
            // With no aggregations and no projections, every field is listed explicitly so each
            // layer's query names its columns in field-map order.
            context = handleSelectAsterisk(context);
        }

        for (Layer layer : layers) {
            // Each layer works on its own copy because the extra where condition and modified
            // query are stored on the context. Sharing it would carry one layer's condition into
            // the next.
            final InsightEdgeQueryableContext clonedContext = context.clone();
            editWhereClauseForLayers(clonedContext, layer);
            LayerQueryExecutionReport.Builder layerReport = LayerQueryExecutionReport.builder()
                    .startTime(LocalDateTime.now(clock));
            if (clonedContext instanceof InsightEdgeQueryableSingleTableContext) {
                results.add(axQueryHelper.getExecutor(layer)
                        .execute((InsightEdgeQueryableSingleTableContext) clonedContext));
            } else {
                results.add(axQueryHelper.getJoinExecutor(layer, getTable().getSpace())
                        .execute((InsightEdgeQueryableJoinContext) clonedContext));
            }
            // Reads the query text stored on the cloned context after the layer executor has run.
            layerReport.query(clonedContext.getModifiedQuery());
            reportBuilder.layerReport(layer, layerReport.setFinishTime(LocalDateTime.now(clock)).build());

        }
        // A single layer's result is returned as is. Only multiple results go through the
        // aggregator, together with the possibly AVG-rewritten context.
        Enumerable<Object> result = results.size() == 1 ? results.get(0) : resultsAggregator.aggregateResults(results, context);

        QueryExecutionReport report = reportBuilder.finishTime(LocalDateTime.now(clock)).build();
        axQueryHelper.report(report);

        return result;
    }

    private InsightEdgeQueryableContext handleSelectAsterisk(InsightEdgeQueryableContext context) {
        if (context instanceof InsightEdgeQueryableSingleTableContext) {
            final InsightEdgeQueryableSingleTableContext singleContext = (InsightEdgeQueryableSingleTableContext) context;
            return handleSelectAsteriskForSingleTable(singleContext);
        } else {
            final InsightEdgeQueryableJoinContext joinContext = (InsightEdgeQueryableJoinContext) context;
            return handleSelectAsteriskForJoin(joinContext);
        }
    }

    private InsightEdgeQueryableSingleTableContext handleSelectAsteriskForSingleTable(InsightEdgeQueryableSingleTableContext context) {
        // Copies the field names in the map's insertion order into a new list of projections.
        context.setProjectionFields(Collections.list(Collections.enumeration(context.getFields().keySet())));
        return context;
    }

    private InsightEdgeQueryableJoinContext handleSelectAsteriskForJoin(InsightEdgeQueryableJoinContext context) {
        context.setLeftProjectionFields(Collections.list(Collections.enumeration(context.getLeftFields().keySet())));
        context.setRightProjectionFields(Collections.list(Collections.enumeration(context.getRightFields().keySet())));
        return context;
    }

    /**
     * Builds the condition from every policy entry, not only this table's, and puts each new term
     * in front of the earlier ones. For example, one entry with time column "created" and
     * threshold string X gives "created >= 'X'" on SPEED and "created < 'X'" on BATCH.
     */
    private void editWhereClauseForLayers(InsightEdgeQueryableContext context, Layer layer) {
        String addToWhereClause = "";
        for (Map.Entry<String, AnalyticsXtremeTableQueryHelper.PolicyData> mapEntry : axQueryHelper.getPolicyDataMap().entrySet()) {
            String timeColumn = mapEntry.getValue().getTimeColumn();
            String thresholdValue = mapEntry.getValue().getThresholdString();
            // join query on the batch layer: the time column name is prefixed with the table name
            String tablePrefix = (context instanceof InsightEdgeQueryableJoinContext && layer.equals(Layer.BATCH)) ? StringUtils.getSuffix(mapEntry.getKey(), ".") + "." : "";
            // The threshold is always wrapped in single quotes, as a string literal.
            String newAddToWhereClause = tablePrefix + timeColumn + getComparatorByLayer(layer) + "'" + thresholdValue + "'";
            if (addToWhereClause.isEmpty()) {
                addToWhereClause = newAddToWhereClause;
            } else {
                addToWhereClause = newAddToWhereClause + " AND " + addToWhereClause;
            }
        }
        context.setAddToWhereClause(addToWhereClause);
    }

    /**
     * Returns "" for any other layer, which leaves the column and quoted value directly adjacent.
     */
    private String getComparatorByLayer(Layer layer) {
        switch (layer) {
            case BATCH:
                return " < ";
            case SPEED:
                return " >= ";
            default:
                return "";
        }
    }

    private InsightEdgeQueryableContext handleAvgAggQuery(InsightEdgeQueryableContext context) {
        if (context instanceof InsightEdgeQueryableSingleTableContext) {
            final InsightEdgeQueryableSingleTableContext singleContext = (InsightEdgeQueryableSingleTableContext) context;
            return handleAvgAggForSingleTable(singleContext);
        } else {
            // join queries are returned unchanged
            return context;
        }
    }

    /**
     * Walks the query's field names in order. Plain fields are kept, and each aggregation call
     * name is matched to its index i. An AVG at index i becomes SUM$i, typed like the AVG field,
     * plus COUNT$i of type Long, both over the same arguments; other aggregations are kept under
     * their own names. For example, [city, a0] with a0 = AVG(price) at index 0 becomes projections
     * [city, SUM$0, COUNT$0].
     */
    private InsightEdgeQueryableContext handleAvgAggForSingleTable(InsightEdgeQueryableSingleTableContext singleContext) {

        List<Map.Entry<String, List<String>>> aggFuncs = new ArrayList<>();
        List<String> aggCallNames = new ArrayList<>();
        Map<String, Class> fields = new LinkedHashMap<>();
        List<String> projections = new ArrayList<>();

        List<String> queryFieldNames = singleContext.collectQueryFieldNames();
        for (String queryFieldName : queryFieldNames) {

            if (singleContext.getAggregationCallNames().contains(queryFieldName)) {
                for (int i = 0; i < singleContext.getAggregationFunctions().size(); i++) {
                    // The break below stops at the first index whose call name matches, so each
                    // query field is added once.
                    if (queryFieldName.equals(singleContext.getAggregationCallNames().get(i))) {

                        Map.Entry<String, List<String>> entry = singleContext.getAggregationFunctions().get(i);
                        if (entry.getKey().equals("AVG")) {
                            Map.Entry<String, List<String>> newSumEntry = new AbstractMap.SimpleEntry<>("SUM", entry.getValue());
                            Map.Entry<String, List<String>> newCountEntry = new AbstractMap.SimpleEntry<>("COUNT", entry.getValue());
                            String aggCallName = singleContext.getAggregationCallNames().get(i);

                            aggFuncs.add(newSumEntry);
                            aggCallNames.add("SUM$" + i);
                            fields.put("SUM$" + i, singleContext.getFields().get(aggCallName));
                            projections.add("SUM$" + i);

                            aggFuncs.add(newCountEntry);
                            aggCallNames.add("COUNT$" + i);
                            fields.put("COUNT$" + i, Long.class);
                            projections.add("COUNT$" + i);

                            // The flag decides below whether the rebuilt lists replace the
                            // context's own.
                            singleContext.setAvgChangedQuery(true);
                            break;
                        } else {
                            aggFuncs.add(entry);
                            String aggCallName = singleContext.getAggregationCallNames().get(i);
                            aggCallNames.add(aggCallName);
                            fields.put(aggCallName, singleContext.getFields().get(aggCallName));
                            projections.add(aggCallName);
                            break;
                        }
                    }
                }
            } else {
                projections.add(queryFieldName);
                fields.put(queryFieldName, singleContext.getFields().get(queryFieldName));
            }
        }
        // If no AVG was found, the rebuilt lists are discarded and the context is returned
        // unchanged. Otherwise the originals are saved before being overwritten.
        if (singleContext.isAvgChangedQuery()) {
            singleContext.setOrigAggregationCallNames(singleContext.getAggregationCallNames());
            singleContext.setOrigAggregationFunctions(singleContext.getAggregationFunctions());
            singleContext.setAggregationCallNames(aggCallNames);
            singleContext.setAggregationFunctions(aggFuncs);
            singleContext.setFields(fields);
            singleContext.setProjectionFields(projections);
        }
        return singleContext;
    }

    public Enumerable<Object> findJoin(
            DataContext dataContext, String joinType, String joinRightTypeName, String rightRoutingField, String leftWhereClause,
            SimpleRexNode leftWhereItems, String rightWhereClause, SimpleRexNode rightWhereItems, List<DynamicParam> leftDynamicParams,
            List<DynamicParam> rightDynamicParams, List<String> leftProjectionFields, List<String> rightProjectionFields, List<Map.Entry<String, Class>> leftFields, List<Map.Entry<String, Class>> rightFields, JoinNode joinCondition) {

        InsightEdgeQueryableJoinContext joinContext = new InsightEdgeQueryableJoinContext(
                dataContext, getTable(), getTable().getInsightEdgeDriverProps(), joinType, getTable().getSpaceTypeName(), joinRightTypeName, getTable().getRoutingFieldName(),
                rightRoutingField, leftWhereClause, leftWhereItems, rightWhereClause, rightWhereItems, leftDynamicParams, rightDynamicParams,
                leftProjectionFields, rightProjectionFields, toMap(leftFields), toMap(rightFields), joinCondition);
        SpaceJoinQueryExecutor exec = new SpaceJoinQueryExecutor(getTable().getSpace());

        // The layered path is taken if either the left or the right type has a policy. Only when
        // both lack one does the plain join executor run.
        return isAXNotConfiguredForTable(getTable().getSpaceTypeName()) && isAXNotConfiguredForTable(joinRightTypeName)
                ? exec.execute(joinContext)
                : executeAnalyticsXtreme(joinContext);
    }

    /**
     * Keeps list order. A repeated name keeps its first position but takes the last class given.
     */
    private Map<String, Class> toMap(List<Map.Entry<String, Class>> fields) {
        Map<String, Class> fieldsMap = new LinkedHashMap<>();
        for (Map.Entry<String, Class> f : fields) {
            fieldsMap.put(f.getKey(), f.getValue());
        }
        return fieldsMap;
    }
}
