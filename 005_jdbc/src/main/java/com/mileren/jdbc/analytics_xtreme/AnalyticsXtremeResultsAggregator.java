/*
 * Merges the partial results of one query, returned by two sources, into a single result.
 * aggregateResults tests the cases in a fixed order: empty inputs, GROUP BY, whole-row
 * aggregation, ORDER BY merge, or plain concatenation. The list-returning paths and the
 * concatenation path then cut the rows to the limit read from the context. Inside the merge, rows
 * are handled as Object[] (toRow wraps bare values), and one-cell rows are unwrapped again before
 * the list is returned. The context is shared state: the AVG paths read its computed call names
 * and fields and then, through updateContextForAvgAgg, reset them to the original ones, so every
 * read of the computed lists must come before that reset.
 */
package com.mileren.jdbc.analytics_xtreme;

import com.mileren.jdbc.InsightEdgeQueryableContext;
import com.mileren.jdbc.InsightEdgeQueryableSingleTableContext;
import com.torvelio.jdbc.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;

/**
 * Holds no fields; each call works only on its arguments and on the context, which the AVG paths
 * change.
 */
public class AnalyticsXtremeResultsAggregator {


    /**
     * The first matching case wins. A grouped query with aggregations takes the grouping path, and
     * the aggregations are applied per group inside mergeRows. The grouping and ordering paths
     * read exactly two inputs.
     */
    public Enumerable<Object> aggregateResults(List<Enumerable<Object>> results, InsightEdgeQueryableContext context) {
        if (results.isEmpty()) {
            return Linq4j.emptyEnumerable();
        }
        // A side without rows lets the other side through as is, with no limit applied.
        if (!results.get(0).iterator().hasNext()) {
            return results.get(1);
        }
        if (!results.get(1).iterator().hasNext()) {
            return results.get(0);
        }
        if (context instanceof InsightEdgeQueryableSingleTableContext) {
            InsightEdgeQueryableSingleTableContext singleContext = (InsightEdgeQueryableSingleTableContext) context;
            List<Map.Entry<String, List<String>>> aggFuncs = singleContext.getAggregationFunctions();
            if (!singleContext.getGroups().isEmpty() && results.size() == 2) {
                List<Object> listResults = getGroupedResults(results, singleContext);
                return handleLimitResults(listResults, singleContext);
            } else if (!aggFuncs.isEmpty()) {
                // Only the first row of each input is read. Both hold a single aggregate row here,
                // and both were checked non-empty above.
                Object[] resultsX = convertEnumerableObjToArray(results.get(0));
                Object[] resultsY = convertEnumerableObjToArray(results.get(1));
                return convertArrayToEnumerable(applyAggFunctionOnTwoRows(singleContext, resultsX, resultsY));
            } else if (!singleContext.getOrder().isEmpty() && results.size() == 2) {
                List<Object> listResults = getOrderedResults(results, singleContext);
                return handleLimitResults(listResults, singleContext);
            }
        }

        // Fallback for every other case, including a context that is not single-table: the inputs
        // are chained lazily, in list order.
        return handleLimitResults(Linq4j.concat(results), context);
    }

    /*
    Dealing with limit query
     */
    private Enumerable<Object> handleLimitResults(List<Object> listResults, InsightEdgeQueryableSingleTableContext context) {
        // Merged one-cell rows go back to bare values, as each layer returns them.
        listResults.replaceAll(row -> row instanceof Object[] && ((Object[]) row).length == 1 ? ((Object[]) row)[0] : row);
        // The limit is the number that ends the clause "rownum < N", reduced by one. For example,
        // "rownum < 6" gives 5. The first limitValue rows are kept, and a shorter list is returned
        // whole.
        if (context.getLimitOffsetClause() != null && !context.getLimitOffsetClause().isEmpty()) {
            String strLimitValue = context.getLimitOffsetClause().substring(context.getLimitOffsetClause().lastIndexOf(' ') + 1);
            int limitValue = Integer.valueOf(strLimitValue) - 1;
            if (listResults.size() >= limitValue) {
                List<Object> limitedResults = new ArrayList<>();
                for (int i = 0; i < limitValue; i++) {
                    limitedResults.add(listResults.get(i));
                }
                return Linq4j.asEnumerable(limitedResults);
            }
        }
        return Linq4j.asEnumerable(listResults);

    }

    /*
    Dealing with limit query
     */
    private Enumerable<Object> handleLimitResults(Enumerable<Object> enumResults, InsightEdgeQueryableContext context) {
        // For a context that is not single-table, the input passes through untouched.
        InsightEdgeQueryableSingleTableContext singleContext = null;
        if (context instanceof InsightEdgeQueryableSingleTableContext) {
            singleContext = (InsightEdgeQueryableSingleTableContext) context;
            if (singleContext.getLimitOffsetClause() != null && !singleContext.getLimitOffsetClause().isEmpty()) {
                // This reads the limit as the list overload does, but it stops reading the input
                // once the limit is reached.
                String strLimitValue = singleContext.getLimitOffsetClause().substring(singleContext.getLimitOffsetClause().lastIndexOf(' ') + 1);
                int limitValue = Integer.valueOf(strLimitValue) - 1;
                List<Object> limitedResults = new ArrayList<>();
                Iterator<Object> iterator = enumResults.iterator();
                while (iterator.hasNext() && limitedResults.size() < limitValue) {
                    limitedResults.add(iterator.next());
                }
                return Linq4j.asEnumerable(limitedResults);
            }
        }

        // Without a limit clause the enumerable stays lazy, and its one-cell rows are not
        // unwrapped as the list overload does.
        return enumResults;


    }

    /**
     * Combines two rows of the same group into one row laid out like the query fields. Cell i is
     * looked up by its query-field position. The aggregation function, though, is found by the
     * column's position among the aggregation call names.
     */
    private Object[] applyAggFunctionOnTwoRowsForGroupBy(InsightEdgeQueryableSingleTableContext context, Object[] resultsX, Object[] resultsY) {
        List<String> queryFieldNames = context.collectQueryFieldNames();
        Object[] resultRow = new Object[queryFieldNames.size()];
        int columnCount = queryFieldNames.size();
        for (int i = 0; i < columnCount; i++) {
            String columnName = queryFieldNames.get(i);
            if (context.getAggregationCallNames().contains(columnName)) {
                int aggIndex = getAggIndex(context.getAggregationCallNames(), columnName);
                if (aggIndex != -1) {
                    String aggName = context.getAggregationFunctions().get(aggIndex).getKey();
                    resultRow[i] = getCellObject(aggName, resultsX, resultsY, i);
                }
            } else {
                // Columns that are not aggregates, such as the group keys, are copied from the
                // first row.
                resultRow[i] = resultsX[i];
            }

        }

        // For a rewritten AVG query, the widened row is narrowed back to the original fields,
        // dividing each numerator by its divisor.
        if (context.isAvgChangedQuery())
            return getAvgAggResultsForGroupBy(resultRow, context);
        else
            return resultRow;
    }


    /**
     * Combines two single aggregate rows. Cell i of each row belongs to aggregation function i, so
     * the computed row has one cell per function.
     */
    private Object[] applyAggFunctionOnTwoRows(InsightEdgeQueryableSingleTableContext context, Object[] resultsX, Object[] resultsY) {
        Object[] resultRow = new Object[context.getAggregationFunctions().size()];
        int columnCount = context.getAggregationFunctions().size();
        for (int i = 0; i < columnCount; i++) {
            String aggName = context.getAggregationFunctions().get(i).getKey();
            resultRow[i] = getCellObject(aggName, resultsX, resultsY, i);
        }

        if (context.isAvgChangedQuery())
            return getAvgAggResults(resultRow, context);
        else
            return resultRow;
    }

    /**
     * Groups the rows of both inputs by all GROUP BY columns together. Only the first grouping
     * pass reads the two inputs. Each later pass regroups the rows produced by the pass before it.
     */
    private List<Object> getGroupedResults(List<Enumerable<Object>> results, InsightEdgeQueryableSingleTableContext context) {
        List<Object> groupedResults = new ArrayList<>();
        // Maps a group key to the rows that share it. With aggregations, each set holds one merged
        // row.
        Map<List<String>, Set<Object[]>> mappedResults = new HashMap<>();
        for (String group : context.getGroups()) {
            // groupedResults is empty only before the first pass, because both inputs hold rows.
            if (groupedResults.isEmpty()) {
                List<Object> listX = results.get(0).toList();
                List<Object> listY = results.get(1).toList();
                updateMappedResultsFromList(mappedResults, listX, context);
                updateMappedResultsFromList(mappedResults, listY, context);
            } else {
                mappedResults = new HashMap<>();
                updateMappedResultsFromList(mappedResults, groupedResults, context);
                groupedResults.clear();
            }
            // A row that still has more cells than the original fields has not been narrowed yet.
            // It is converted here and becomes the set's only row. If the first row checked
            // already has the original width, newRow stays null and the set is added as is.
            if (context.isAvgChangedQuery()) {
                int origRowLength = context.getOrigFields().size();
                for (Set<Object[]> valueSet : mappedResults.values()) {
                    Object[] newRow = null;
                    for (Object[] objects : valueSet) {
                        if (objects.length == origRowLength) {
                            break;
                        } else {
                            newRow = getAvgAggResultsForGroupBy(objects, context);
                        }
                    }
                    if (newRow != null) {
                        valueSet.clear();
                        valueSet.add(newRow);
                    }
                    groupedResults.addAll(valueSet);
                }
            } else {
                mappedResults.values().forEach(groupedResults::addAll);
            }
        }

        // The context is reset only after the loop, so every pass above still sees the computed
        // field and call-name lists.
        if (context.isAvgChangedQuery())
            updateContextForAvgAgg(context);
        return groupedResults;
    }

    /**
     * Returns the position of the group column among the context's field names, in their iteration
     * order. A name that is not found falls back to column 0.
     */
    private int getColumnIndex(InsightEdgeQueryableSingleTableContext context, String group) {
        int i = 0;
        for (String field : context.getFields().keySet()) {
            if (field.equals(group))
                return i;
            i++;
        }
        return 0;
    }

    private void updateMappedResultsFromList(Map<List<String>, Set<Object[]>> mappedResults, List<Object> list, InsightEdgeQueryableSingleTableContext context) {
        for (Object currRow : list) {
            Object[] row = toRow(currRow);
            // The group key is the string form of every GROUP BY cell; a null cell stays null.
            List<String> key = new ArrayList<>();
            for (String group : context.getGroups()) {
                key.add(Objects.toString(row[getColumnIndex(context, group)], null));
            }
            // The first row with a key starts the set; each later row with that key is merged into
            // it.
            if (!mappedResults.containsKey(key)) {
                Set<Object[]> set = new HashSet<>();
                set.add(row);
                mappedResults.put(key, set);
            } else {
                Set<Object[]> otherRowSet = mappedResults.get(key);
                mappedResults.put(key, mergeRows(row, otherRowSet, context));
            }
        }

    }

    /**
     * Without aggregations, rows are kept distinct. With them, the incoming row is folded into
     * every stored row, and the result replaces the old set.
     */
    private Set<Object[]> mergeRows(Object[] row, Set<Object[]> rowsSet, InsightEdgeQueryableSingleTableContext context) {
        if (context.getAggregationFunctions().isEmpty()) {
            boolean shouldNotAddRow = false;
            for (Object[] objRow : rowsSet) {
                // Java arrays hash and compare by identity, so the HashSet alone would keep equal
                // rows twice. Their text forms are compared instead.
                if (Arrays.toString(objRow).equals(Arrays.toString(row))) {
                    shouldNotAddRow = true;
                    break;
                }
            }
            if (!shouldNotAddRow) {
                rowsSet.add(row);
            }
            return rowsSet;
        } else {
            Set<Object[]> newRowsSet = new HashSet<>();
            rowsSet.forEach((objRow) -> {
                newRowsSet.add(applyAggFunctionOnTwoRowsForGroupBy(context, row, objRow));
            });
            return newRowsSet;
        }
    }

    /**
     * Two-way merge of inputs that are each already sorted by the ORDER BY columns. At most one
     * row per side is held in rowX or rowY until it is emitted, and each comparison emits at least
     * one row.
     */
    private List<Object> getOrderedResults(List<Enumerable<Object>> results, InsightEdgeQueryableSingleTableContext context) {
        List<OrderByColumn> orderByColumnLocationList = fillOrderByColumnList(context);
        List<Object> orderedResults = new ArrayList<>();
        Iterator<Object> iteratorX = results.get(0).iterator();
        Iterator<Object> iteratorY = results.get(1).iterator();
        Object[] rowX = null;
        Object[] rowY = null;
        // The loop runs while both sides still have a pending row or more input.
        while ((rowY != null || iteratorY.hasNext()) && (rowX != null || iteratorX.hasNext())) {
            if (rowX == null)
                rowX = toRow(iteratorX.next());
            if (rowY == null)
                rowY = toRow(iteratorY.next());
            int compVal = compare(rowX, rowY, orderByColumnLocationList);
            if (compVal < 0) {
                orderedResults.add(rowX);
                rowX = null;
            } else if (compVal > 0) {
                orderedResults.add(rowY);
                rowY = null;
            } else {
                orderedResults.add(rowX);
                rowX = null;
                orderedResults.add(rowY);
                rowY = null;

            }


        }
        // At this point one side has no rows left. The pending row from the other side, plus
        // everything it still holds, is appended unchanged.
        if (rowX != null || iteratorX.hasNext()) {
            dealWithOneIterator(rowX, iteratorX, orderedResults);
        } else {
            dealWithOneIterator(rowY, iteratorY, orderedResults);
        }

        return orderedResults;
    }

    /**
     * Each ORDER BY entry is the column name, one space, then the direction. For example, "price
     * DESC" becomes the position of "price" in the query field names plus "DESC".
     */
    private List<OrderByColumn> fillOrderByColumnList(InsightEdgeQueryableSingleTableContext context) {
        List<OrderByColumn> orderByColumnLocationList = new ArrayList<>();
        List<String> queryFieldNames = context.collectQueryFieldNames();
        context.getOrder().forEach((orderBy) -> {
            String columnName = orderBy.substring(0, orderBy.indexOf(" "));
            String orderType = orderBy.substring(orderBy.indexOf(" ") + 1);
            orderByColumnLocationList.add(new OrderByColumn(queryFieldNames.indexOf(columnName), orderType));
        });
        return orderByColumnLocationList;
    }

    /**
     * The first column whose cells differ decides the order. Any direction other than "ASC"
     * reverses the sign, so comparing 2 with 5 gives a negative value under ASC and a positive one
     * under DESC.
     */
    private int compare(Object[] rowX, Object[] rowY, List<OrderByColumn> orderByColumnLocationList) {
        for (OrderByColumn orderByObj : orderByColumnLocationList) {
            int res = getComparedValue(rowX[orderByObj.getIndex()], rowY[orderByObj.getIndex()]);
            if (res != 0) {
                if (orderByObj.getOrderType().equals("ASC")) {
                    return res;
                } else
                {
                    return -res;
                }
            }

        }
        return 0;
    }

    private int getComparedValue(Object obj1, Object obj2) {
        // A null cell sorts after every value, as the space orders it. Other cells must be mutually
        // Comparable; mixed types throw here.
        if (obj1 == null || obj2 == null) {
            return obj1 == obj2 ? 0 : obj1 == null ? 1 : -1;
        }
        Comparable firstComp = (Comparable) obj1;
        Comparable secondComp = (Comparable) obj2;

        return firstComp.compareTo(secondComp);
    }

    /**
     * Appends the pending row first, then wraps and appends each remaining row. This keeps the
     * sorted order of that side.
     */
    private void dealWithOneIterator(Object[] lastRow, Iterator<Object> iterator, List<Object> orderedResults) {
        if (lastRow != null)
            orderedResults.add(lastRow);
        while (iterator.hasNext()) {
            Object[] row = toRow(iterator.next());
            orderedResults.add(row);
        }
    }


    /**
     * A bare value becomes a one-cell row, so the merge code can always index cells.
     */
    private Object[] toRow(Object obj) {
        return obj instanceof Object[] ? (Object[]) obj : new Object[]{obj};
    }

    /**
     * Only SUM, MIN, MAX and COUNT can be combined cell by cell. AVG and every unknown name throw
     * here. AVG is served only by the rewritten form, whose numerator and divisor cells are
     * divided by getDivideForAvg.
     */
    private Object getCellObject(String aggName, Object[] firstResults, Object[] secondResults, int i) {
        switch (aggName) {
            case "SUM":
                return getSumResult(firstResults, secondResults, i);
            case "MIN":
                return getMinResult(firstResults, secondResults, i);
            case "MAX":
                return getMaxResult(firstResults, secondResults, i);
            case "COUNT":
                return getCountResult(firstResults, secondResults, i);
            case "AVG":
            default:
                throw new UnsupportedOperationException("Aggregation support is under construction");
        }
    }

    /**
     * Narrows the computed row back to one cell per original aggregation function. The index j
     * walks the computed row, and an AVG uses two of its cells. For example, original [SUM, AVG,
     * MAX] with computed [s, n, d, m] gives [s, n/d, m].
     */
    private Object[] getAvgAggResults(Object[] resultRow, InsightEdgeQueryableSingleTableContext context) {
        Object[] newResultRow = new Object[context.getOrigAggregationFunctions().size()];
        int j = 0;
        for (int i = 0; i < context.getOrigAggregationFunctions().size(); i++) {
            Map.Entry<String, List<String>> entry = context.getOrigAggregationFunctions().get(i);
            if (entry.getKey().equals("AVG")) {
                newResultRow[i] = getDivideForAvg(resultRow, context, j, i);
                j += 2;
            } else {
                newResultRow[i] = resultRow[j];
                j++;
            }
        }

        // Resets the context to the original lists, so any later read of it sees the original
        // layout.
        updateContextForAvgAgg(context);


        return newResultRow;
    }

    /**
     * The numerator is at newAggIndex and the divisor right after it. The result is null if either
     * cell is null or the divisor is zero.
     */
    private Number getDivideForAvg(Object[] resultRow, InsightEdgeQueryableSingleTableContext context, int newAggIndex,
                                   int origAggIndex) {
        if (resultRow[newAggIndex] == null || resultRow[newAggIndex + 1] == null)
            return null;

        Number divisor = getNumberObject(resultRow[newAggIndex + 1]);
        double divisorAsDouble = divisor.doubleValue();
        if (divisorAsDouble != 0) {
            // The divide call is given the name returned by getName() of the original field for
            // this AVG call.
            return NumberUtil.divide(getNumberObject(resultRow[newAggIndex]), divisor,
                    context.getOrigFields().get(context.getOrigAggregationCallNames().get(origAggIndex)).getName());
        }
        return null;
    }

    /**
     * This is the group-by form of getAvgAggResults. It walks the original fields, while
     * resultsIndex walks the computed row and aggIndex the computed call names. An AVG column uses
     * the numerator at resultsIndex and the divisor right after it, so resultsIndex gets an extra
     * step to skip the divisor cell.
     */
    private Object[] getAvgAggResultsForGroupBy(Object[] resultRow, InsightEdgeQueryableSingleTableContext context) {
        Object[] newResultRow = new Object[context.getOrigFields().size()];
        int origAggIndex = 0;
        int aggIndex = 0;
        int resultsIndex = 0;
        List<String> queryFieldNames = context.collectQueryFieldNames();
        for (int i = 0; i < context.getOrigFields().size(); i++) {
            String columnName = queryFieldNames.get(resultsIndex);
            // A column counts as an aggregate only when its name also sits at aggIndex in the
            // computed call names. Otherwise the cell is copied.
            if (context.getAggregationCallNames().contains(columnName)) {
                if (context.getAggregationCallNames().get(aggIndex).equals(columnName)) {
                    String aggName = context.getOrigAggregationFunctions().get(origAggIndex).getKey();
                    if (aggName.equals("AVG")) {
                        newResultRow[i] = getDivideForAvg(resultRow, context, resultsIndex, origAggIndex);
                        // One AVG stands for two computed call names, so aggIndex moves by two.
                        // For example, fields [g, AVG] with computed row [g, n, d] give [g, n/d].
                        aggIndex += 2;
                        resultsIndex++;
                    }  else {
                        newResultRow[i] = resultRow[resultsIndex];
                        aggIndex++;
                    }
                    origAggIndex++;
                } else {
                    newResultRow[i] = resultRow[resultsIndex];
                }
            } else {
                newResultRow[i] = resultRow[resultsIndex];
            }
            resultsIndex++;
        }
        return newResultRow;
    }

    /**
     * Sets the call names, aggregation functions, fields and projection fields back to their
     * original values.
     */
    private void updateContextForAvgAgg(InsightEdgeQueryableSingleTableContext context) {
        context.setAggregationCallNames(context.getOrigAggregationCallNames());
        context.setAggregationFunctions(context.getOrigAggregationFunctions());
        context.setFields(context.getOrigFields());
        context.setProjectionFields(context.getOrigProjectionFields());
    }

    /**
     * Returns the first position whose name matches, or -1 when there is none.
     */
    private int getAggIndex(List<String> aggList, String columnName) {
        for (int i = 0; i < aggList.size(); i++) {
            if (aggList.get(i).equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A one-cell row is returned as its bare value, the same shape the sources use; any other row
     * is returned as one Object[] row.
     */
    private Enumerable<Object> convertArrayToEnumerable(Object[] resultRow) {
        List<Object> objectsList = new LinkedList<>();
        if (resultRow.length == 1) {
            objectsList.add(resultRow[0]);
        } else {
            objectsList.add(resultRow);
        }
        return Linq4j.asEnumerable(objectsList);
    }

    /**
     * A missing or null cell yields the other side's value, and null if both are missing. Equal
     * values return the second one.
     */
    private Object getMaxResult(Object[] firstResults, Object[] secondResults, int i) {
        Comparable comparableResult1 = firstResults.length > i && firstResults[i] != null ? getComparableObject(firstResults[i]) : null;
        Comparable comparableResult2 = secondResults.length > i && secondResults[i] != null ? getComparableObject(secondResults[i]) : null;
        if (comparableResult1 == null)
            return comparableResult2;
        if (comparableResult2 == null)
            return comparableResult1;

        if (comparableResult1.compareTo(comparableResult2) <= 0)
            return comparableResult2;
        else
            return comparableResult1;
    }

    /**
     * As with MAX, a missing side yields the other side. On a tie, the first value is kept.
     */
    private Object getMinResult(Object[] firstResults, Object[] secondResults, int i) {
        Comparable comparableResult1 = firstResults.length > i && firstResults[i] != null ? getComparableObject(firstResults[i]) : null;
        Comparable comparableResult2 = secondResults.length > i && secondResults[i] != null ? getComparableObject(secondResults[i]) : null;

        if (comparableResult2 == null)
            return comparableResult1;
        if (comparableResult1 == null)
            return comparableResult2;

        if (comparableResult1.compareTo(comparableResult2) <= 0)
            return comparableResult1;
        else
            return comparableResult2;
    }

    private Object getSumResult(Object[] firstResults, Object[] secondResults, int i) {
        // An absent or null cell counts as 0. The result type follows the first present operand's
        // class.
        boolean firstPresent = firstResults.length > i && firstResults[i] != null;
        Number numberResult1 = firstPresent ? getNumberObject(firstResults[i]) : 0;
        Number numberResult2 = secondResults.length > i && secondResults[i] != null ? getNumberObject(secondResults[i]) : 0;

        // For example, a null first cell and a Long 5 in the second add the int 0 to 5, and the
        // result type is taken from java.lang.Long.
        return NumberUtil.add(numberResult1, numberResult2, (firstPresent ? numberResult1 : numberResult2).getClass().getName());
    }

    /**
     * The two COUNT cells are added as Long. A row with no cells counts as 0, so counts 3 and 4
     * give 7.
     */
    private Object getCountResult(Object[] firstResults, Object[] secondResults, int i) {
        Long longResult1 = firstResults.length > 0 ? (Long) firstResults[i] : 0;
        Long longResult2 = secondResults.length > 0 ? (Long) secondResults[i] : 0;

        return longResult1 + longResult2;
    }

    /**
     * Only the first row is taken. A bare value becomes a one-cell row, and a null first row
     * becomes an empty row, whose cells every aggregate helper treats as missing.
     */
    private Object[] convertEnumerableObjToArray(Enumerable<Object> enumerable) {
        Object obj = enumerable.first();
        if (obj instanceof Object[]) {
            return (Object[]) obj;
        } else if (obj != null) {
            return new Object[]{obj};
        } else {
            return new Object[0];
        }
    }

    /**
     * Any non-number cell aborts the merge with IllegalStateException, naming the value.
     */
    private Number getNumberObject(Object obj) {
        if (obj instanceof Number) {
            return (Number) obj;
        } else
            throw new IllegalStateException("Not a number column type " + obj);
    }

    private Comparable getComparableObject(Object object) {
        if (object instanceof Comparable) {
            return (Comparable) object;
        } else {
            throw new IllegalStateException("Not a comparable column type " + object);
        }
    }

    /**
     * Holds one ORDER BY key: the column's position in the query field names and its direction
     * text.
     */
    private class OrderByColumn {
        int index;
        String orderType;

        public OrderByColumn(int index, String orderType) {
            this.index = index;
            this.orderType = orderType;
        }

        public int getIndex() {
            return index;
        }

        public String getOrderType() {
            return orderType;
        }
    }
}
