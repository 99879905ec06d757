/*
 * Stand-in for the data grid platform's result of a group-by (served by no registry).
 */
package com.mileren.query.aggregators;

import java.util.Iterator;
import java.util.List;

public class GroupByResult implements Iterable<GroupByValue> {

    private final List<GroupByValue> groups;

    public GroupByResult(List<GroupByValue> groups) {
        this.groups = groups;
    }

    @Override
    public Iterator<GroupByValue> iterator() {
        return groups.iterator();
    }
}
