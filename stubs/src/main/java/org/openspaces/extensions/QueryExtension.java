/*
 * Stand-in for the data grid platform's aggregation API (served by no registry). Aggregates are
 * computed from the entries a query matches: count as Long, sum as Long for integral values,
 * Double for the others and BigDecimal for BigDecimal, average as Double, min and max in the
 * values' own type; null values are skipped, and sum, average, min and max of no values are null.
 */
package org.openspaces.extensions;

import com.mileren.query.ISpaceQuery;
import com.mileren.query.aggregators.GroupByAggregator;
import com.mileren.query.aggregators.GroupByKey;
import com.mileren.query.aggregators.GroupByResult;
import com.mileren.query.aggregators.GroupByValue;
import com.mileren.query.aggregators.SpaceEntriesAggregator;
import com.mileren.query.aggregators.SpaceEntriesAggregatorContext;
import com.torvelio.core.IJSpace;
import com.torvelio.core.client.WhereClause;
import org.openspaces.core.GigaSpace;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryExtension {

    public static SpaceEntriesAggregator count() {
        return count(null);
    }

    /**
     * Counts the entries whose value at the path is not null; a null path or "*" counts entries.
     */
    public static SpaceEntriesAggregator count(String path) {
        return new Fold(path == null || path.equals("*") ? null : path, 0) {
            @Override
            Object fold(Object result, Object value) {
                return ((Number) result).longValue() + 1;
            }
        };
    }

    public static SpaceEntriesAggregator sum(String path) {
        return new Fold(path, null) {
            @Override
            Object fold(Object result, Object value) {
                Number a = result == null ? 0L : (Number) result;
                Number b = (Number) value;
                if (a instanceof BigDecimal || b instanceof BigDecimal) {
                    return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
                }
                if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                    return a.doubleValue() + b.doubleValue();
                }
                return a.longValue() + b.longValue();
            }
        };
    }

    public static SpaceEntriesAggregator min(String path) {
        return new Fold(path, null) {
            @Override
            Object fold(Object result, Object value) {
                return result == null || WhereClause.compare(value, result) < 0 ? value : result;
            }
        };
    }

    public static SpaceEntriesAggregator max(String path) {
        return new Fold(path, null) {
            @Override
            Object fold(Object result, Object value) {
                return result == null || WhereClause.compare(value, result) > 0 ? value : result;
            }
        };
    }

    public static SpaceEntriesAggregator average(String path) {
        return new Fold(path, null) {
            private long count;

            @Override
            Object fold(Object result, Object value) {
                count++;
                return (result == null ? 0 : (Double) result) + ((Number) value).doubleValue();
            }

            @Override
            public Object getFinalResult() {
                return result == null ? null : (Double) result / count;
            }
        };
    }

    public static long count(GigaSpace gigaSpace, ISpaceQuery<?> query, String path) {
        GroupByResult result = groupBy(gigaSpace, query, new GroupByAggregator().select(count(path)));
        return (Long) result.iterator().next().get(0);
    }

    /**
     * Groups the matching entries by the values of the group-by paths, in the order groups are
     * first seen; with no paths, all matches make one group, even when there are none.
     */
    public static GroupByResult groupBy(GigaSpace gigaSpace, ISpaceQuery<?> query, GroupByAggregator aggregator) {
        String[] paths = aggregator.getGroupByPaths();
        Map<List<Object>, SpaceEntriesAggregator[]> groups = new LinkedHashMap<>();
        if (paths.length == 0) {
            groups.put(new ArrayList<>(), fresh(aggregator));
        }
        for (Map<String, Object> entry : gigaSpace.getSpace().select(query)) {
            List<Object> key = new ArrayList<>();
            for (String path : paths) {
                key.add(entry.get(path));
            }
            SpaceEntriesAggregatorContext context = entry::get;
            for (SpaceEntriesAggregator group : groups.computeIfAbsent(key, k -> fresh(aggregator))) {
                group.aggregate(context);
            }
        }
        List<GroupByValue> values = new ArrayList<>();
        groups.forEach((key, aggregators) -> values.add(new GroupByValue(new GroupByKey(key),
                Arrays.stream(aggregators).map(SpaceEntriesAggregator::getFinalResult).toArray())));
        return new GroupByResult(values);
    }

    private static SpaceEntriesAggregator[] fresh(GroupByAggregator aggregator) {
        return (SpaceEntriesAggregator[]) IJSpace.copyValue(aggregator.getAggregators());
    }

    private abstract static class Fold extends SpaceEntriesAggregator {
        private final String path;
        Object result;

        Fold(String path, Object initial) {
            this.path = path;
            this.result = initial == null ? null : ((Number) initial).longValue();
        }

        abstract Object fold(Object result, Object value);

        @Override
        public void aggregate(SpaceEntriesAggregatorContext context) {
            Object value = path == null ? Boolean.TRUE : context.getPathValue(path);
            if (value != null) {
                result = fold(result, value);
            }
        }

        @Override
        public Object getFinalResult() {
            return result;
        }
    }
}
