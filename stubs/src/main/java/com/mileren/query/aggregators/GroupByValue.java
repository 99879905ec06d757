/*
 * Stand-in for the data grid platform's one group of a group-by: its key and its aggregated values,
 * in select order (served by no registry).
 */
package com.mileren.query.aggregators;

public class GroupByValue {

    private final GroupByKey key;
    private final Object[] values;

    public GroupByValue(GroupByKey key, Object[] values) {
        this.key = key;
        this.values = values;
    }

    public GroupByKey getKey() {
        return key;
    }

    public Object get(int index) {
        return values[index];
    }
}
