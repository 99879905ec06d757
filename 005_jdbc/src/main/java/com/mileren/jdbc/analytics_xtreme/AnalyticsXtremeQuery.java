/*
 * Decides which time-split data sources a query needs by reducing its WHERE tree to a time range
 * for one column. compareToThreshold drives this: compareNode walks the tree recursively. AND
 * operands are intersected and OR operands are unioned, while single comparisons become ranges.
 * The combined range is then checked against a threshold instant and yields one of the four int
 * codes. The WHERE tree and TimeProvider are fixed at construction, and no state changes between
 * calls.
 */
package com.mileren.jdbc.analytics_xtreme;

import com.mileren.analytics_xtreme.internal.TimeProvider;
import com.mileren.jdbc.TimeRange;
import com.mileren.jdbc.rel.SimpleRexNode;

import java.time.Instant;

import org.apache.calcite.sql.SqlKind;

public class AnalyticsXtremeQuery {
    /**
     * Result codes returned by compareToThreshold; the values are compared only as distinct
     * markers.
     */
    public static final int BOTH = 0;
    public static final int SPEED = -1;
    public static final int BATCH = 1;
    public static final int NONE = 2;
    private final SimpleRexNode whereItems;
    private final TimeProvider timeProvider;

    public AnalyticsXtremeQuery(SimpleRexNode whereItems, TimeProvider timeProvider) {
        this.whereItems = whereItems;
        this.timeProvider = timeProvider;
    }

    /**
     * Returns "" for null nodes and for anything other than a column reference or literal. That
     * empty string makes compareOneThreshold fall back to the unbounded range.
     */
    private static String getNodeValue(SimpleRexNode whereItems) {
        if (whereItems == null) {
            return "";
        }
        if (!whereItems.getSqlKind().equals(SqlKind.INPUT_REF) &&
                !whereItems.getSqlKind().equals(SqlKind.LITERAL)) {
            return "";
        }
        return whereItems.getValue();
    }

    /**
     * For unquoted input, Long.valueOf throws NumberFormatException if the trimmed text is not an
     * integer.
     */
    private Instant parseQueryParameter(String s) {
        // Quoted values are parsed as time strings,
        // others as epoch milliseconds
        return s.contains("'") ? timeProvider.parse(s.replaceAll("['\"]", ""))
                : Instant.ofEpochMilli(Long.valueOf(s.trim()));
    }

    /**
     * Example: AND(ts >= 100, ts < 50) intersects to [100, 50]. The lower bound is after the upper
     * bound, so the result is NONE. With threshold 200, ts > 300 gives SPEED and ts < 100 gives
     * BATCH.
     */
    public int compareToThreshold(String column, Instant threshold) {
        if (whereItems != null) {
            TimeRange range = compareNode(whereItems, column);
            if (range.getLowerBound() != null && range.getLowerBound().isAfter(range.getUpperBound())) {
                // No solution: conditions are mutually exclusive
                return NONE;
            } else if (range.getLowerBound() != null && range.getLowerBound().isAfter(threshold)) {
                // Lower bound is in speed. No batch needed
                return SPEED;
            } else if (range.getUpperBound() != null && range.getUpperBound().isBefore(threshold)) {
                // upper bound in batch. No speed needed
                return BATCH;
            }
        }
        // In case we have no conditions (null value), result is same as Where =true
        return BOTH;
    }

    /**
     * Any SqlKind outside these cases aborts with AssertionError rather than being treated as
     * unbounded.
     */
    public TimeRange compareNode(SimpleRexNode node, String column) {
        switch (node.getSqlKind()) {
            case AND:
                return compareAnd(node, column);
            case OR:
                return compareOr(node, column);
            case EQUALS:
            case NOT_EQUALS:
            case LESS_THAN:
            case LESS_THAN_OR_EQUAL:
            case GREATER_THAN:
            case GREATER_THAN_OR_EQUAL:
            case LIKE:
                return compareOneThreshold(node, column);
            case NOT:  // NOT is treated as needing both
            case IS_NULL:
            case IS_NOT_NULL:
                return new TimeRange(Instant.MIN, Instant.MAX);
            default:
                throw new AssertionError("cannot translate " + node);
        }
    }

    /**
     * Union: keeps the earliest lower bound and latest upper bound seen, starting from the first
     * operand's bounds. Null operands are ignored.
     */
    private TimeRange compareOr(SimpleRexNode node, String column) {
        TimeRange result = new TimeRange();
        for (SimpleRexNode op : node.getOperands()) {
            if (op == null)
                continue;
            else {
                TimeRange range = compareNode(op, column);
                if (result.getLowerBound() == null) {
                    result.setLowerBound(range.getLowerBound());
                } else {
                    // Once a lower bound is set, a later operand with a null lower bound would
                    // reach isBefore(null).
                    result.setLowerBound(result.getLowerBound().isBefore(range.getLowerBound()) ? result.getLowerBound() : range.getLowerBound());
                }
                if (result.getUpperBound() == null) {
                    result.setUpperBound(range.getUpperBound());
                } else {
                    result.setUpperBound(result.getUpperBound().isAfter(range.getUpperBound()) ? result.getUpperBound() : range.getUpperBound());
                }
            }
        }
        return result;
    }

    /**
     * Intersection: keeps the latest lower bound and earliest upper bound. Null operands are
     * ignored, and so are ranges with no bounds at all.
     */
    private TimeRange compareAnd(SimpleRexNode node, String column) {
        TimeRange result = new TimeRange();
        for (SimpleRexNode op : node.getOperands()) {
            if (op == null)
                continue;
            else {
                TimeRange range = compareNode(op, column);
                if (range.getLowerBound() == null && range.getUpperBound() == null) {
                    // This operand yielded no bounds, skip it
                    continue;
                }
                if (result.getLowerBound() == null) {
                    result.setLowerBound(range.getLowerBound());
                } else {
                    // Taking the later lower bound narrows the range; for example, [10, MAX] AND
                    // [20, MAX] gives [20, MAX].
                    result.setLowerBound(result.getLowerBound().isAfter(range.getLowerBound()) ? result.getLowerBound() : range.getLowerBound());
                }
                if (result.getUpperBound() == null) {
                    result.setUpperBound(range.getUpperBound());
                } else {
                    result.setUpperBound(result.getUpperBound().isBefore(range.getUpperBound()) ? result.getUpperBound() : range.getUpperBound());
                }
            }
        }
        return result;
    }

    /**
     * Only "column op value" with the column on the left is bounded. A reversed operand order,
     * LIKE, NOT_EQUALS or other columns all give [MIN, MAX].
     */
    private TimeRange compareOneThreshold(SimpleRexNode node, String column) {
        String left = getNodeValue(node.getOperands().get(0));
        String right = getNodeValue(node.getOperands().get(1));

        if (left.equals(column) && !right.isEmpty() && !node.getSqlKind().equals(SqlKind.LIKE)) {
            Instant queryValue = parseQueryParameter(right);
            if (node.getSqlKind().equals(SqlKind.LESS_THAN) || node.getSqlKind().equals(SqlKind.LESS_THAN_OR_EQUAL)) {
                // Strict and non-strict comparisons map to the same inclusive bound; the range is
                // not adjusted by one unit.
                return new TimeRange(Instant.MIN, queryValue);
            } else if (node.getSqlKind().equals(SqlKind.GREATER_THAN) || node.getSqlKind().equals(SqlKind.GREATER_THAN_OR_EQUAL)) {
                return new TimeRange(queryValue, Instant.MAX);
            } else if (node.getSqlKind().equals(SqlKind.EQUALS)) {
                // Equality yields a single-instant range, so it lands wholly on one side of a
                // threshold unless it equals the threshold.
                return new TimeRange(queryValue, queryValue);
            }
        }
        // in any other operator (like, <>), other column or a value that is not a literal
        // just return both ranges
        return new TimeRange(Instant.MIN, Instant.MAX);
    }
}
