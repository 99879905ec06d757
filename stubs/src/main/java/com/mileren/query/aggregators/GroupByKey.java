/*
 * Stand-in for the data grid platform's values of the group-by paths that make one group (served by
 * no registry).
 */
package com.mileren.query.aggregators;

import java.util.List;

public class GroupByKey {

    private final List<Object> values;

    public GroupByKey(List<Object> values) {
        this.values = values;
    }

    public Object get(int index) {
        return values.get(index);
    }
}
