package com.mileren.analytics_xtreme.batch_index.service;

/**
 * Comparison of an index query. toString() gives the SQL operator, which is glued into the index
 * space query.
 */
public enum QueryOperator {
    EQUAL("="),
    GREATER_THAN(">"),
    GREATER_EQUAL(">="),
    LESS_THAN("<"),
    LESS_EQUAL("<=");

    private final String sql;

    QueryOperator(String sql) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        return sql;
    }
}
