/*
 * Runs a SQL join by executing one DistributedJoinTask on the space and flattening its result into
 * rows. execute first classifies the join condition into traits and extracts each side's bind
 * parameters. For INNER joins it also counts each side's matching rows, and all of this goes into
 * JoinArgs. The task returns JoinedRows, each pairing one first-side row with its matching
 * second-side rows, and execute expands each pair into output rows, padding unmatched ones with
 * nulls. The row counts are reused when combining, so the side order of INNER output follows them.
 */
package com.mileren.jdbc.exec;

import com.mileren.async.AsyncFuture;
import com.mileren.document.SpaceDocument;
import com.mileren.jdbc.InsightEdgeQueryBuilder;
import com.mileren.jdbc.InsightEdgeQueryableJoinContext;
import com.mileren.jdbc.Utils;
import com.mileren.jdbc.exec.join.DistributedJoinTask;
import com.mileren.jdbc.exec.join.JoinArgs;
import com.mileren.jdbc.exec.join.JoinResult;
import com.mileren.jdbc.exec.join.JoinTrait;
import com.mileren.jdbc.exec.join.JoinedRows;
import com.mileren.jdbc.exec.join.condition.JoinCollocationChecker;
import com.mileren.jdbc.exec.join.condition.JoinEqualityConjunctionChecker;
import com.torvelio.core.client.SQLQuery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.sql.JoinType;
import org.apache.commons.lang.ArrayUtils;
import org.openspaces.core.GigaSpace;
import org.openspaces.extensions.QueryExtension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinQueryExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(JoinQueryExecutor.class);

    /**
     * Used both for the per-side count queries and for running the join task.
     */
    private GigaSpace space;

    public JoinQueryExecutor(GigaSpace space) {
        this.space = space;
    }

    public Enumerable<Object> execute(InsightEdgeQueryableJoinContext context) {
        // Traits stay empty when the condition is neither an equality conjunction nor collocated
        // on the routing fields; both traits can be present at once.
        Set<JoinTrait> joinTraits = new HashSet<JoinTrait>();
        if (JoinEqualityConjunctionChecker.isEqualityConjunction(context.getJoinCondition())) {
            joinTraits.add(JoinTrait.EQUALITY_CONJUNCTION);
        }

        if (JoinCollocationChecker.isCollocatedJoin(context.getJoinCondition(),
                context.getLeftRoutingField(), context.getRightRoutingField())) {
            joinTraits.add(JoinTrait.COLLOCATED_JOIN);
        }

        List<Object> leftDynamicParams = Utils.extractDynamicParams(context.getDataContext(),
                context.getLeftDynamicParamNames(), context.getDriverProps().getConnectionCalendar());
        List<Object> rightDynamicParams = Utils.extractDynamicParams(context.getDataContext(),
                context.getRightDynamicParamNames(), context.getDriverProps().getConnectionCalendar());

        // Enum valueOf throws IllegalArgumentException if the string is not exactly the name of a
        // JoinType constant.
        JoinType joinType = JoinType.valueOf(context.getJoinTypeString());

        /* row counts are only computed for INNER joins; other join types get null */
        Long leftRowCount = countTableRowsIfNeeded(context.getJoinLeftTypeName(), context.getLeftWhereClause(), leftDynamicParams, joinType);
        Long rightRowCount = countTableRowsIfNeeded(context.getJoinRightTypeName(), context.getRightWhereClause(), rightDynamicParams, joinType);

        JoinArgs joinArgs = new JoinArgs(joinType, joinTraits,
                new JoinArgs.Relation(context.getJoinLeftTypeName(), context.getLeftWhereClause(), leftDynamicParams,
                        context.getLeftProjectionFields(), context.getLeftFields(), leftRowCount),
                new JoinArgs.Relation(context.getJoinRightTypeName(), context.getRightWhereClause(), rightDynamicParams,
                        context.getRightProjectionFields(), context.getRightFields(), rightRowCount),
                context.getJoinCondition());

        JoinResult taskResult;

        // get() blocks until the distributed task finishes; any failure, including interruption,
        // surfaces as a RuntimeException carrying the join arguments.
        try {
            String taskId = Utils.shortUUID();
            LOG.debug("Executing Distributed JOIN task {}: {}", taskId, joinArgs);
            DistributedJoinTask task = new DistributedJoinTask(joinArgs, taskId, context.getDriverProps());
            AsyncFuture<JoinResult> asyncResult = space.execute(task);
            taskResult = asyncResult.get();
            LOG.debug("Finished Distributed JOIN task {}, with result count {}", taskId, taskResult.getJoinedRows().size());
        } catch (Exception e) {
            throw new RuntimeException("Unable to execute distributed join task " + joinArgs, e);
        }

        List<JoinedRows> joinedRows = taskResult.getJoinedRows();
        // Built once and shared by every unmatched row; its length is the field count of the side
        // that may be missing.
        Object[] arrayOfNulls = createArrayOfNulls(joinType, context.getLeftFields(), context.getRightFields());

        // Initial capacity is one row per JoinedRows entry; the list grows when a first row has
        // several matches.
        List<Object> result = new ArrayList<>(joinedRows.size());
        for (JoinedRows joinedRow : joinedRows) {
            Object[] firstValues = joinedRow.getFirst();
            List<Object[]> secondRows = joinedRow.getSecond();
            // Example: a first row [a, b] with two second rows gives two output rows; with none, a
            // LEFT join gives one row [a, b, null, ...] padded to the right-side field count.
            if (secondRows.size() > 0) {
                for (Object[] secondValues : secondRows) {
                    Object[] row = combineJoinSides(firstValues, secondValues, joinType, leftRowCount, rightRowCount);
                    result.add(row);
                }
            } else {
                Object[] row = combineJoinSides(firstValues, arrayOfNulls, joinType, leftRowCount, rightRowCount);
                result.add(row);
            }
        }

        return Linq4j.asEnumerable(result);
    }

    /**
     * Counts with the side's own where clause and bind parameters, so the number is the rows
     * matching that side's filter, not the whole type; each INNER join thus issues two count
     * queries before the task runs.
     */
    private Long countTableRowsIfNeeded(String typeName, String whereClause, List<Object> dynamicParams, JoinType joinType) {
        if (joinType == JoinType.INNER) {
            SQLQuery<SpaceDocument> query = new InsightEdgeQueryBuilder(typeName)
                    .withWhereClause(whereClause, null)
                    .withBindParameters(dynamicParams)
                    .build();

            String queryId = Utils.shortUUID();
            LOG.debug("Executing count query {}: {}", queryId, query);
            long count = QueryExtension.count(space, query, "*");
            LOG.debug("Finished count query {}", queryId);
            return count;
        }
        return null;
    }

    /**
     * INNER shares LEFT's width, the right field count. Example: a LEFT join with three right
     * fields yields three nulls. Any other join type, such as FULL, is rejected here, before any
     * row is built.
     */
    private Object[] createArrayOfNulls(JoinType joinType, List<String> leftFields, List<String> rightFields) {
        int nullsCount;
        switch (joinType) {
            case INNER:
            case LEFT: {
                nullsCount = rightFields.size();
                break;
            }
            case RIGHT: {
                nullsCount = leftFields.size();
                break;
            }
            default:
                throw new RuntimeException("Unsupported join type " + joinType);
        }
        return new Object[nullsCount];
    }

    private Object[] combineJoinSides(Object[] firstValues, Object[] secondValues, JoinType joinType, Long leftRowCount, Long rightRowCount) {
        switch (joinType) {
            case INNER:
                /* the side order of the output depends on which relation has fewer rows */
                if (leftRowCount < rightRowCount) {
                    return ArrayUtils.addAll(secondValues, firstValues);
                }

                return ArrayUtils.addAll(firstValues, secondValues);

            case RIGHT:
                /* Right join should keep the original column values output order */
                return ArrayUtils.addAll(secondValues, firstValues);

            case LEFT:
                // A left join keeps the first values, then the second, in the query's
                // left-then-right column order.
                return ArrayUtils.addAll(firstValues, secondValues);

            default:
                throw new RuntimeException("Unsupported join type " + joinType);
        }
    }
}
