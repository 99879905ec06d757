/*
 * Base state shared by single-table and join query contexts: the extra time condition added for
 * one layer, and the query text a layer executor leaves behind. Subclasses supply cloning and the
 * aggregation and projection checks that decide how a query is split across layers.
 */
package com.mileren.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class InsightEdgeQueryableContext {

    private String addToWhereClause;
    private String modifiedQuery;

    public String getAddToWhereClause() {
        return addToWhereClause;
    }

    public void setAddToWhereClause(String addToWhereClause) {
        this.addToWhereClause = addToWhereClause;
    }

    /**
     * Returns a new list: the projections if there are any, otherwise all field names in map
     * order. `projectionFields` must not be null.
     */
    public List<String> collectQueryFieldNames(Map<String, Class> fields, List<String> projectionFields) {
        List<String> queryFieldNames;
        if (!projectionFields.isEmpty()) {
            queryFieldNames = new ArrayList<>(projectionFields.size());
            queryFieldNames.addAll(projectionFields);
        } else {
            queryFieldNames = new ArrayList<>(fields.size());
            queryFieldNames.addAll(getFieldNamesList(fields));
        }
        return queryFieldNames;
    }

    public List<String> getFieldNamesList(Map<String, Class> fields) {
        return new ArrayList<>(fields.keySet());
    }

    public String getModifiedQuery() {
        return modifiedQuery;
    }

    public void setModifiedQuery(String modifiedQuery) {
        this.modifiedQuery = modifiedQuery;
    }

    /**
     * Called once per layer so that each layer's where condition stays on its own copy.
     */
    public abstract InsightEdgeQueryableContext clone();
    public abstract boolean hasAggregations();
    public abstract boolean hasProjectionFields();
}
