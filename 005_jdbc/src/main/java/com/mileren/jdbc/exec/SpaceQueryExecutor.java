/*
 * Runs single-table SQL against a space, either as a plain read or as a group-by aggregation. Both
 * paths build an SQLQuery from the context's where clause, limit/offset, order, bind parameters
 * and projection, and store its text on the context. Both then turn the results into Calcite rows.
 * Plain queries read documents either lazily through a space iterator or all at once with
 * readMultiple, and map each document to the selected field values. Aggregations turn the
 * context's function list into space aggregators, group on the space, then rebuild each group as a
 * row in the query's field order.
 */
package com.mileren.jdbc.exec;

import com.mileren.client.iterator.SpaceIterator;
import com.mileren.document.SpaceDocument;
import com.mileren.jdbc.InsightEdgeDriverProps;
import com.mileren.jdbc.InsightEdgeQueryBuilder;
import com.mileren.jdbc.InsightEdgeQueryableSingleTableContext;
import com.mileren.jdbc.Utils;
import com.mileren.query.aggregators.GroupByAggregator;
import com.mileren.query.aggregators.GroupByResult;
import com.mileren.query.aggregators.GroupByValue;
import com.mileren.query.aggregators.SpaceEntriesAggregator;
import com.torvelio.core.client.SQLQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.openspaces.core.GigaSpace;
import org.openspaces.extensions.QueryExtension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceQueryExecutor implements InsightEdgeQuerySingleTableExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(SpaceQueryExecutor.class);
    /**
     * Single shared instance. The private constructor keeps it the only one, and the class holds
     * no per-query state besides the logger.
     */
    public static final SpaceQueryExecutor instance = new SpaceQueryExecutor();

    private SpaceQueryExecutor() {
    }

    @Override
    public Enumerable<Object> executeQuery(
            InsightEdgeQueryableSingleTableContext ieTableContext
    ) {
        InsightEdgeDriverProps driverProps = ieTableContext.getTable().getInsightEdgeDriverProps();
        // Bind values are read from the data context at call time, in the order of the context's
        // dynamic parameter names.
        SQLQuery<SpaceDocument> query = new InsightEdgeQueryBuilder(ieTableContext.getTable().getSpaceTypeName())
                .withWhereClause(ieTableContext.getWhereClause(), ieTableContext.getAddToWhereClause())
                .withLimitOffset(ieTableContext.getLimitOffsetClause())
                .withOrder(ieTableContext.getOrder())
                .withBindParameters(
                        Utils.extractDynamicParams(ieTableContext.getDataContext(),
                                ieTableContext.getDynamicParams(),
                                driverProps.getConnectionCalendar()))
                .withProjection(ieTableContext.getProjectionFields())
                .build();

        // The query text is stored on the context before execution, so it is set even if the read
        // later fails.
        ieTableContext.setModifiedQuery(query.getQuery());
        LOG.debug("Executing XAP query: {} Projection: {} Parameters: {}", query, Arrays.toString(query.getProjections()), Arrays.toString(query.getParameters()));

        List<String> projFields = ieTableContext.getProjectionFields();
        List<String> fieldNames;
        // Projected fields give the column order when present. Otherwise every key of the
        // context's field map is used, in that map's iteration order. The same list drives the
        // conversion of each document.
        if (projFields != null && projFields.size() > 0) {
            fieldNames = new ArrayList<>(projFields.size());
            for (String field : projFields) {
                fieldNames.add(field);
            }
        } else {
            Map<String, Class> fields = ieTableContext.getFields();
            fieldNames = new ArrayList<>(fields.size());
            for (Map.Entry<String, Class> field : fields.entrySet()) {
                fieldNames.add(field.getKey());
            }
        }
        // Any ORDER BY sends the query through readMultiple; the iterator path needs both the
        // driver preference and an empty order.
        boolean useSpaceIterator = driverProps.isPreferSpaceIterator() && ieTableContext.getOrder().isEmpty();
        GigaSpace space = ieTableContext.getTable().getSpace();
        LOG.info("Querying space {}", space.getName());
        if (useSpaceIterator) {
            SpaceIterator<SpaceDocument> items = space.iterator(query);
            ConvertingIterator convertingIterator = new ConvertingIterator(items, fieldNames, driverProps.getConnectionCalendar());
            // iterator() hands back the same ConvertingIterator on every call. The Enumerable can
            // therefore be walked only once: a second enumeration continues where the first
            // stopped.
            Iterable<Object> iterable = new Iterable<Object>() {

                @Override
                public Iterator<Object> iterator() {
                    return convertingIterator;
                }
            };
            return Linq4j.asEnumerable(iterable);
        }
        // readMultiple loads every match into memory at once, and each document is converted
        // eagerly.
        SpaceDocument[] queryResultArray = space.readMultiple(query);
        List<Object> scanResult = new ArrayList<>();
        for (SpaceDocument spaceDoc : queryResultArray) {
            Object resultObject = convertSpaceDocumentToResultObject(spaceDoc, fieldNames, driverProps.getConnectionCalendar());
            scanResult.add(resultObject);
        }

        return Linq4j.asEnumerable(scanResult);
    }

    /**
     * The where clause, limit, order and parameters are applied as in executeQuery. The projection
     * comes from calculateProjection, though, and the query goes to the space's groupBy instead of
     * being read.
     */
    @Override
    public Enumerable<Object> executeAggregation(
            InsightEdgeQueryableSingleTableContext ieTableContext
    ) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Executing aggregation: " + System.lineSeparator() +
                            "    dataContext={}; " + System.lineSeparator() +
                            "    spaceTypeName={}; " + System.lineSeparator() +
                            "    fields={}, " + System.lineSeparator() +
                            "    projectionFields={}, " + System.lineSeparator() +
                            "    whereClause={}, " + System.lineSeparator() +
                            "    limitOffsetClause={}; " + System.lineSeparator() +
                            "    dynamicParamNames={}; " + System.lineSeparator() +
                            "    order={}; " + System.lineSeparator() +
                            "    aggregationCallNames={}; " + System.lineSeparator() +
                            "    aggregationFunctions={}; " + System.lineSeparator() +
                            "    groups={}",
                    ieTableContext.getDataContext(), ieTableContext.getTable().getSpaceTypeName(), ieTableContext.getFields(),
                    ieTableContext.getProjectionFields(), ieTableContext.getWhereClause(),
                    ieTableContext.getLimitOffsetClause(), ieTableContext.getDynamicParams(),
                    ieTableContext.getOrder(), ieTableContext.getAggregationCallNames(),
                    ieTableContext.getAggregationFunctions(), ieTableContext.getGroups());
        }

        InsightEdgeDriverProps driverProps = ieTableContext.getTable().getInsightEdgeDriverProps();
        List<String> projectionFields = calculateProjection(ieTableContext);
        SQLQuery<SpaceDocument> query = new InsightEdgeQueryBuilder(ieTableContext.getTable().getSpaceTypeName())
                .withWhereClause(ieTableContext.getWhereClause(), ieTableContext.getAddToWhereClause())
                .withLimitOffset(ieTableContext.getLimitOffsetClause())
                .withOrder(ieTableContext.getOrder())
                .withBindParameters(
                        Utils.extractDynamicParams(ieTableContext.getDataContext(),
                                ieTableContext.getDynamicParams(),
                                driverProps.getConnectionCalendar()))
                .withProjection(projectionFields)
                .build();

        GroupByAggregator groupByAggregator = new GroupByAggregator();

        List<Map.Entry<String, List<String>>> aggFuncs = ieTableContext.getAggregationFunctions();
        List<SpaceEntriesAggregator> spaceAggs;
        // With groups but no aggregate functions, a bare count is selected so the aggregator has
        // something to compute. buildResultList never reads that value, because it loops over the
        // empty function list.
        if (aggFuncs == null || aggFuncs.isEmpty()) {
            spaceAggs = Collections.singletonList(QueryExtension.count());
        } else {
            spaceAggs = buildSpaceAggregators(aggFuncs);
        }
        // Aggregator order matters: the i-th selected aggregator's value is read back at index i
        // and paired with the i-th aggregation call name.
        groupByAggregator.select(spaceAggs.toArray(new SpaceEntriesAggregator[0]));
        // Group order matters too: key position i maps to the i-th group name in buildResultList.
        groupByAggregator.groupBy(ieTableContext.getGroups().toArray(new String[0]));

        String queryId = Utils.shortUUID();
        ieTableContext.setModifiedQuery(query.getQuery());
        LOG.debug("Executing InsightEdge aggregated query {}: {}", queryId, query);
        GroupByResult groupByResult = QueryExtension.groupBy(ieTableContext.getTable().getSpace(), query, groupByAggregator);
        LOG.debug("Finished query {}", queryId);

        // These names set the column order of every returned row.
        List<String> queryFieldNames = ieTableContext.collectQueryFieldNames();

        List<Object> result = buildResultList(driverProps, groupByResult, ieTableContext.getFields(), ieTableContext.getAggregationCallNames(), ieTableContext.getAggregationFunctions(), ieTableContext.getGroups(), queryFieldNames);
        logResultIfNeeded(result, queryId);
        return Linq4j.asEnumerable(result);
    }

    /**
     * Chooses the fields fetched for grouping. The context's projection is used only when it is
     * non-empty and the context does not cover every table column. Otherwise all context field
     * names are used, each cut to the part after its first colon. For "t:amount" that gives
     * "amount", for "a:b:c" it gives "b", and a name without a colon stays as is.
     */
    private List<String> calculateProjection(InsightEdgeQueryableSingleTableContext ieTableContext) {
        if (ieTableContext.getProjectionFields() != null && !ieTableContext.getProjectionFields().isEmpty()
            && ieTableContext.getFields().size() != ieTableContext.getTable().getNumOfColumns()) {
            return ieTableContext.getProjectionFields();
        } else {
            return ieTableContext.getFields().keySet().stream()
                    .map(x -> x.contains(":") ? x.split(":")[1] : x)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Picks the listed fields from a document through Utils.convertSpaceDocToArray with the
     * connection calendar. A one-field row comes back as the bare value, not as a one-element
     * array.
     */
    private Object convertSpaceDocumentToResultObject(
            SpaceDocument spaceDoc,
            List<String> fieldNames,
            Calendar calendar
    ) {
        Object[] fieldValues = Utils.convertSpaceDocToArray(spaceDoc, fieldNames, calendar);
        if (fieldValues.length == 1) {
            return fieldValues[0];
        }
        return fieldValues;
    }

    /**
     * Maps each (name, arguments) entry to a space aggregator, in list order. SUM, MIN, MAX and
     * AVG take their first argument as the field, and a name not listed adds no aggregator.
     */
    private List<SpaceEntriesAggregator> buildSpaceAggregators(List<Map.Entry<String, List<String>>> aggregationFunctions) {
        List<SpaceEntriesAggregator> spaceAggs = new ArrayList<>();
        for (Map.Entry<String, List<String>> agg : aggregationFunctions) {
            String aggName = agg.getKey();
            List<String> aggArgs = agg.getValue();
            switch (aggName) {
                case "SUM": {
                    String field = aggArgs.get(0);
                    spaceAggs.add(QueryExtension.sum(field));
                    break;
                }
                case "MIN": {
                    String field = aggArgs.get(0);
                    spaceAggs.add(QueryExtension.min(field));
                    break;
                }
                case "MAX": {
                    String field = aggArgs.get(0);
                    spaceAggs.add(QueryExtension.max(field));
                    break;
                }
                case "COUNT": {
                    // COUNT without arguments counts entries; with an argument it counts by that
                    // field.
                    if (aggArgs.size() == 0) {
                        spaceAggs.add(QueryExtension.count());
                        break;
                    }
                    String field = aggArgs.get(0);
                    spaceAggs.add(QueryExtension.count(field));
                    break;
                }
                case "AVG": {
                    String field = aggArgs.get(0);
                    spaceAggs.add(QueryExtension.average(field));
                    break;
                }
            }
        }
        return spaceAggs;
    }

    /**
     * Turns each GroupByValue into one row. Group keys and cast aggregate values are first put
     * into a map by name, then read back in query field order and adjusted with the connection
     * calendar. For groups [city], call names [total] and query fields [city, total], a group
     * keyed Paris with value 42 gives [Paris, 42]. A query field found in neither list reads as
     * null.
     */
    private List<Object> buildResultList(
            InsightEdgeDriverProps driverProps,
            GroupByResult groupByResult,
            Map<String, Class> fields,
            List<String> aggregationCallNames,
            List<Map.Entry<String, List<String>>> aggregationFunctions,
            List<String> groups,
            List<String> queryFieldNames) {

        List<Object> result = new ArrayList<>();
        // One map serves all groups. Each pass writes the same keys, so the previous group's
        // values are replaced, not carried over.
        Map<String, Object> keyedRow = new HashMap<>();
        for (GroupByValue groupByValue : groupByResult) {
            for (int i = 0; i < groups.size(); i++) {
                keyedRow.put(groups.get(i), groupByValue.getKey().get(i));
            }
            for (int i = 0; i < aggregationFunctions.size(); i++) {
                Object value = groupByValue.get(i);
                String name = aggregationCallNames.get(i);
                // The expected type comes from the context's fields map, keyed by the call name.
                Class expectedType = fields.get(name);
                Object castedValue = castToExpectedReturnType(value, expectedType);
                keyedRow.put(name, castedValue);
            }
            Object[] returnRow = new Object[queryFieldNames.size()];
            for (int i = 0; i < queryFieldNames.size(); i++) {
                String queryFieldName = queryFieldNames.get(i);
                Object value = keyedRow.get(queryFieldName);
                returnRow[i] = Utils.adjustValueIfNeeded(value, driverProps.getConnectionCalendar());
            }
            // Single-column results are added as the bare value, as in
            // convertSpaceDocumentToResultObject.
            if (returnRow.length == 1) {
                result.add(returnRow[0]);
            } else {
                result.add(returnRow);
            }
        }
        return result;
    }

    /**
     * The row dump is built only when trace is on, so large results cost nothing otherwise; array
     * rows are printed element by element.
     */
    private void logResultIfNeeded(List<Object> result, String queryId) {
        if (LOG.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (Object item : result) {
                sb.append(System.lineSeparator());
                if (item instanceof Object[]) {
                    sb.append(Arrays.toString((Object[]) item));
                } else {
                    sb.append(item);
                }
            }
            LOG.trace("Aggregated result {}: {}", queryId, sb);
        }
    }

    private Object castToExpectedReturnType(Object value, Class expectedType) {
        // Null, as an aggregate over null values gives, and an exact class match pass through. Any
        // other class, subclasses included, goes through castToNumberType.
        if (value == null || value.getClass() == expectedType) {
            return value;
        }

        return Utils.castToNumberType(value, expectedType);
    }

    /**
     * Adapts a space iterator into result rows, converting each document lazily in next() with the
     * field names and calendar fixed at creation. It is an inner class because it calls the
     * enclosing instance's conversion method.
     */
    class ConvertingIterator implements Iterator<Object> {

        Iterator<SpaceDocument> iterator;
        List<String> fieldNames;
        private Calendar connectionCalendar;

        public ConvertingIterator(Iterator<SpaceDocument> iterator, List<String> fieldNames, Calendar connectionCalendar) {
            this.iterator = iterator;
            this.fieldNames = fieldNames;
            this.connectionCalendar = connectionCalendar;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Object next() {
            SpaceDocument next = iterator.next();
            return convertSpaceDocumentToResultObject(next, fieldNames, connectionCalendar);
        }

        @Override
        public void remove() {
            // Removal goes straight to the underlying space iterator.
            iterator.remove();
        }
    }
}
