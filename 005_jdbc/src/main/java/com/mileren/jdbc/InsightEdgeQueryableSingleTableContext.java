/*
 * Describes a query on a single space type: its field-to-class map, projections, where clause text
 * and parsed items, limit/offset text, dynamic parameters, order, and optional aggregation data
 * made of call names, function entries and groups. Fields, projections, the where clause and the
 * aggregation lists can be replaced after construction, while the orig* fields keep earlier values
 * alongside, and a flag records whether result processing must treat AVG specially.
 * hasAggregations and hasProjectionFields report to shared code which kind of query this is, and
 * clone yields a copy with its own lists and maps.
 */
package com.mileren.jdbc;

import com.mileren.jdbc.rel.DynamicParam;
import com.mileren.jdbc.rel.SimpleRexNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.DataContext;

public class InsightEdgeQueryableSingleTableContext extends InsightEdgeQueryableContext {
    private final DataContext dataContext;
    private final InsightEdgeTable table;
    private Map<String, Class> fields;
    private List<String> projectionFields;
    private String whereClause;
    private final SimpleRexNode whereItems;
    private final String limitOffsetClause;
    private final List<DynamicParam> dynamicParams;
    private final List<String> order;

    // data for aggregation.
    private List<String> aggregationCallNames;
    /**
     * Each entry pairs a function with a list of strings; clone copies only the list, so the
     * entries themselves are shared between copies.
     */
    private List<Map.Entry<String, List<String>>> aggregationFunctions;
    private List<String> groups;

    // boolean flag which determines whether the query contains AVG() calculation, in order to process the collected results correctly
    private boolean isAvgChangedQuery;
    // backup of original agg call names (ex. aggPRICE, aggQUANTITY ...)
    private List<String> origAggregationCallNames;
    // backup of original agg name/result pair
    private List<Map.Entry<String, List<String>>> origAggregationFunctions;
    // backup of original fields, which are used in group bys and select projections
    private Map<String, Class> origFields;
    // backup of original projection fields
    private List<String> origProjectionFields;

    /**
     * Builds a context with no aggregation, so aggregationCallNames stays null and hasAggregations
     * returns false. The given field map and projection list are also stored as the orig backups;
     * they are the same objects, not copies, so a later setFields or setProjectionFields replaces
     * only the current value and leaves the backup on the old one.
     */
    public InsightEdgeQueryableSingleTableContext(DataContext dataContext, InsightEdgeTable table,
                                                  Map<String, Class> fields, List<String> projectionFields,
                                                  String whereClause,
                                                  SimpleRexNode whereItems,
                                                  String limitOffsetClause,
                                                  List<DynamicParam> dynamicParams, List<String> order) {
        this.dataContext = dataContext;
        this.table = table;
        this.fields = fields;
        this.origFields = fields;
        this.projectionFields = projectionFields;
        this.origProjectionFields = projectionFields;
        this.whereClause = whereClause;
        this.whereItems = whereItems;
        this.limitOffsetClause = limitOffsetClause;
        this.dynamicParams = dynamicParams;
        this.order = order;
    }

    /**
     * Carries aggregation data and the inherited extra where clause; unlike the constructor above,
     * it does not fill the orig backups.
     */
    public InsightEdgeQueryableSingleTableContext(DataContext dataContext, InsightEdgeTable table,
                                                  Map<String, Class> fields, List<String> projectionFields,
                                                  String whereClause,
                                                  SimpleRexNode whereItems,
                                                  String limitOffsetClause,
                                                  List<DynamicParam> dynamicParams, List<String> order,
                                                  List<String> aggregationCallNames,
                                                  List<Map.Entry<String, List<String>>> aggregationFunctions,
                                                  List<String> groups,
                                                  String addToWhereClause) {
        this.dataContext = dataContext;
        this.table = table;
        this.fields = fields;
        this.projectionFields = projectionFields;
        this.whereClause = whereClause;
        this.whereItems = whereItems;
        this.limitOffsetClause = limitOffsetClause;
        this.dynamicParams = dynamicParams;
        this.order = order;
        this.aggregationCallNames = aggregationCallNames;
        this.aggregationFunctions = aggregationFunctions;
        this.groups = groups;
        setAddToWhereClause(addToWhereClause);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public InsightEdgeTable getTable() {
        return table;
    }

    public Map<String, Class> getFields() {
        return fields;
    }

    /**
     * Replaces only the current map; origFields keeps whatever it was set to.
     */
    public void setFields(Map<String, Class> fields) {
        this.fields = fields;
    }

    public List<String> getProjectionFields() {
        return projectionFields;
    }

    public void setProjectionFields(List<String> projectionFields) {
        this.projectionFields = projectionFields;
    }

    public List<String> getOrigProjectionFields() {
        return origProjectionFields;
    }

    public void setOrigProjectionFields(List<String> origProjectionFields) {
        this.origProjectionFields = origProjectionFields;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public SimpleRexNode getWhereItems() {
        return whereItems;
    }

    public String getLimitOffsetClause() {
        return limitOffsetClause;
    }

    public List<DynamicParam> getDynamicParams() {
        return dynamicParams;
    }

    public List<String> getOrder() {
        return order;
    }

    public boolean isAvgChangedQuery() {
        return isAvgChangedQuery;
    }

    public void setAvgChangedQuery(boolean avgChangedQuery) {
        isAvgChangedQuery = avgChangedQuery;
    }

    public List<String> getOrigAggregationCallNames() {
        return origAggregationCallNames;
    }

    public void setOrigAggregationCallNames(List<String> origAggregationCallNames) {
        this.origAggregationCallNames = origAggregationCallNames;
    }

    public List<Map.Entry<String, List<String>>> getOrigAggregationFunctions() {
        return origAggregationFunctions;
    }

    public void setOrigAggregationFunctions(List<Map.Entry<String, List<String>>> origAggregationFunctions) {
        this.origAggregationFunctions = origAggregationFunctions;
    }

    public Map<String, Class> getOrigFields() {
        return origFields;
    }

    public List<String> getAggregationCallNames() {
        return aggregationCallNames;
    }

    /**
     * Returns this so the three aggregation setters can be chained in one expression.
     */
    public InsightEdgeQueryableSingleTableContext setAggregationCallNames(List<String> aggregationCallNames) {
        this.aggregationCallNames = aggregationCallNames;
        return this;
    }

    public List<Map.Entry<String, List<String>>> getAggregationFunctions() {
        return aggregationFunctions;
    }

    public InsightEdgeQueryableSingleTableContext setAggregationFunctions(List<Map.Entry<String, List<String>>> aggregationFunctions) {
        this.aggregationFunctions = aggregationFunctions;
        return this;
    }

    public List<String> getGroups() {
        return groups;
    }

    public InsightEdgeQueryableSingleTableContext setGroups(List<String> groups) {
        this.groups = groups;
        return this;
    }

    /**
     * Uses the current fields and projections, not the orig backups, so its result follows any
     * earlier setFields or setProjectionFields.
     */
    public List<String> collectQueryFieldNames() {
        return collectQueryFieldNames(fields, projectionFields);
    }

    @Override
    public boolean hasAggregations() {
        // An empty call-name list counts the same as null, so a context with aggregation functions
        // but no call names reports no aggregation.
        return aggregationCallNames != null && !aggregationCallNames.isEmpty();
    }

    @Override
    public boolean hasProjectionFields() {
        return projectionFields!=null && !projectionFields.isEmpty();
    }

    @Override
    public InsightEdgeQueryableSingleTableContext clone() {
        // Goes through the constructor that takes aggregation data, so the AVG flag and the orig
        // backups start unset on the copy. Every list and the field map are copied with new
        // ArrayList and new LinkedHashMap, which need them non-null, including the aggregation
        // call names, functions and groups; only the where items may be null.
        return new InsightEdgeQueryableSingleTableContext(dataContext, table, new LinkedHashMap<>(fields),
                new ArrayList<>(projectionFields), whereClause, whereItems != null ? whereItems.clone() : null,
                limitOffsetClause, new ArrayList<>(dynamicParams), new ArrayList<>(order),
                new ArrayList<>(aggregationCallNames), new ArrayList<>(aggregationFunctions),
                new ArrayList<>(groups), getAddToWhereClause());
    }
}
