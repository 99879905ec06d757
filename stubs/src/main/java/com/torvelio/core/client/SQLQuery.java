/*
 * Stand-in for the data grid platform's SQL query (served by no registry): a type, a where clause
 * (see WhereClause for what it may hold), its '?' parameters and the projected properties.
 */
package com.torvelio.core.client;

import com.mileren.query.ISpaceQuery;
import com.mileren.query.QueryResultType;

import java.io.Serializable;
import java.util.Arrays;

public class SQLQuery<T> implements ISpaceQuery<T>, Serializable {

    private final String typeName;
    private final String query;
    private Object[] parameters;
    private String[] projections;

    public SQLQuery(String typeName, String query) {
        this(typeName, query, QueryResultType.DOCUMENT);
    }

    public SQLQuery(String typeName, String query, QueryResultType queryResultType, Object... parameters) {
        this.typeName = typeName;
        this.query = query;
        this.parameters = parameters.length == 0 ? null : parameters;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    public String getQuery() {
        return query;
    }

    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Binds the index-th '?' of the clause, counting from 1.
     */
    public SQLQuery<T> setParameter(int index, Object value) {
        if (parameters == null) {
            parameters = new Object[index];
        } else if (parameters.length < index) {
            parameters = Arrays.copyOf(parameters, index);
        }
        parameters[index - 1] = value;
        return this;
    }

    public SQLQuery<T> setParameters(Object... parameters) {
        this.parameters = parameters;
        return this;
    }

    public String[] getProjections() {
        return projections;
    }

    public SQLQuery<T> setProjections(String... projections) {
        this.projections = projections;
        return this;
    }

    @Override
    public String toString() {
        return "SELECT * FROM " + typeName + " WHERE " + query;
    }
}
