/*
 * Runs a two-table join as one distributed task on the space and flattens the task's output into
 * rows. execute derives join traits from the condition and routing fields, resolves each side's
 * bind values and, for INNER joins only, counts each side's matching rows. All of this goes into
 * JoinArgs for DistributedJoinTask. Each returned JoinedRows pairs one row of values with zero or
 * more matches: every match becomes one output row, and a row with no match is padded with nulls.
 */
package com.mileren.jdbc.exec;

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
import com.torvelio.kernel.CommonsLangUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.sql.JoinType;
import org.openspaces.core.GigaSpace;
import org.openspaces.extensions.QueryExtension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceJoinQueryExecutor implements InsightEdgeJoinQueryExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(SpaceJoinQueryExecutor.class);

    /**
     * Space that runs both the count queries and the join task; the constructor sets it once.
     */
    private GigaSpace space;

    public SpaceJoinQueryExecutor(GigaSpace space) {
        this.space = space;
    }

    @Override
    public Enumerable<Object> execute(InsightEdgeQueryableJoinContext context) {
        //Look what JoinTrait can be applied in the current scenario
        Set<JoinTrait> joinTraits = new HashSet<>();
        // The set stays empty when neither checker matches, and the task receives it either way.
        if (JoinEqualityConjunctionChecker.isEqualityConjunction(context.getJoinCondition()))
            joinTraits.add(JoinTrait.EQUALITY_CONJUNCTION);
        if (JoinCollocationChecker.isCollocatedJoin(context.getJoinCondition(),
                context.getLeftRoutingField(), context.getRightRoutingField()))
            joinTraits.add(JoinTrait.COLLOCATED_JOIN);

        //Take actual values for dynamic params
        List<Object> leftDynamicParams = Utils.extractDynamicParams(context.getDataContext(), context.getLeftDynamicParamNames(), context.getDriverProps().getConnectionCalendar());
        // Each side's values are resolved separately, from its own list of names and with the
        // connection calendar, so each relation carries only its own bind values.
        List<Object> rightDynamicParams = Utils.extractDynamicParams(context.getDataContext(), context.getRightDynamicParamNames(), context.getDriverProps().getConnectionCalendar());

        // valueOf needs the string to be an exact JoinType constant name, or it throws
        // IllegalArgumentException before any query runs.
        JoinType joinType = JoinType.valueOf(context.getJoinTypeString());
        //To check side of join during execution
        Long leftRowCount = countTableRowsIfNeeded(context.getJoinLeftTypeName(), context.getLeftWhereClause(), context.getAddToWhereClause(), leftDynamicParams, joinType);
        // Both counts are null unless the join is INNER; only the INNER case of combineJoinSides
        // unboxes them.
        Long rightRowCount = countTableRowsIfNeeded(context.getJoinRightTypeName(), context.getRightWhereClause(), context.getAddToWhereClause(), rightDynamicParams, joinType);

        JoinArgs joinArgs = new JoinArgs(joinType, joinTraits,
                new JoinArgs.Relation(context.getJoinLeftTypeName(), context.getLeftWhereClause(), leftDynamicParams, context.getLeftProjectionFields(), context.getFieldNamesList(context.getLeftFields()), leftRowCount),
                new JoinArgs.Relation(context.getJoinRightTypeName(), context.getRightWhereClause(), rightDynamicParams, context.getRightProjectionFields(), context.getFieldNamesList(context.getRightFields()), rightRowCount),
                context.getJoinCondition());
        JoinResult taskResult;
        try {
            String taskId = Utils.shortUUID();
            LOG.debug("Executing Distributed JOIN task {}: {}", taskId, joinArgs);
            // get() blocks until the distributed task finishes. Any failure, interruption
            // included, is rethrown as a RuntimeException that names the join arguments.
            taskResult = space.execute(new DistributedJoinTask(joinArgs, taskId, context.getDriverProps())).get();
            LOG.debug("Finished Distributed JOIN task {}, with result count {}", taskId, taskResult.getJoinedRows().size());
        } catch (Exception e) {
            throw new RuntimeException("Unable to execute distributed join task " + joinArgs, e);
        }

        List<JoinedRows> joinedRows = taskResult.getJoinedRows();
        //Complete results object by suitable nulls in case of LEFT/RIGHT join types
        Object[] arrayOfNulls = createArrayOfNulls(joinType, context.getLeftFields().size(), context.getRightFields().size());
        List<Object> result = new ArrayList<>(joinedRows.size());
        for (JoinedRows joinedRow : joinedRows) {
            Object[] firstValues = joinedRow.getFirst();
            List<Object[]> secondRows = joinedRow.getSecond();
            if (secondRows.size() > 0) {
                for (Object[] secondValues : secondRows) {
                    Object[] row = combineJoinSides(firstValues, secondValues, joinType, leftRowCount, rightRowCount);
                    result.add(row);
                }
            } else {
                // With no match the first values are merged with the nulls array; an INNER entry
                // with no matches would take this branch too.
                Object[] row = combineJoinSides(firstValues, arrayOfNulls, joinType, leftRowCount, rightRowCount);
                result.add(row);
            }
        }
        return Linq4j.asEnumerable(result);
    }

    /**
     * Counts the rows of one type that pass its where clause, addToWhereClause and bind values,
     * using a count over "*" on the space. Only INNER joins run this query; every other type gets
     * null.
     */
    private Long countTableRowsIfNeeded(String typeName, String whereClause, String addToWhereClause, List<Object> dynamicParams, JoinType joinType) {
        if (joinType == JoinType.INNER) {
            SQLQuery<SpaceDocument> query = new InsightEdgeQueryBuilder(typeName)
                    .withWhereClause(whereClause, addToWhereClause)
                    .withBindParameters(dynamicParams)
                    .build();
            String queryId = Utils.shortUUID();
            LOG.debug("Executing count query {}: {}", queryId, query);
            long count = QueryExtension.count(space, query, "*");
            LOG.debug("Finished count query {}", queryId);
            return count;
        } else return null;
    }

    /**
     * Pads the side that can be missing: the right side for LEFT, and for INNER, which shares the
     * LEFT case; the left side for RIGHT. Any other type throws here, after the distributed task
     * has already run.
     */
    private Object[] createArrayOfNulls(JoinType joinType, int leftFieldsSize, int rightFieldsSize) {
        int nullsCount;
        switch (joinType) {
            case INNER:
            case LEFT:
                nullsCount = rightFieldsSize;
                break;
            case RIGHT:
                nullsCount = leftFieldsSize;
                break;
            default:
                throw new RuntimeException("Unsupported join type " + joinType);
        }
        return new Object[nullsCount];
    }

    /**
     * LEFT keeps first then second, and RIGHT puts second first. For INNER the counts decide: with
     * 10 left rows and 50 right rows, 10 < 50, so second values come first. On equal counts, or
     * when left is larger, first values come first.
     */
    private Object[] combineJoinSides(Object[] firstValues, Object[] secondValues, JoinType joinType, Long leftRowCount, Long rightRowCount) {
        switch (joinType) {
            case INNER:
                if (leftRowCount < rightRowCount)
                    return CommonsLangUtils.mergeArrays(secondValues, firstValues);
                else
                    return CommonsLangUtils.mergeArrays(firstValues, secondValues);
            case LEFT:
                return CommonsLangUtils.mergeArrays(firstValues, secondValues);
            case RIGHT:
                return CommonsLangUtils.mergeArrays(secondValues, firstValues);
        }
        throw new RuntimeException("Unsupported join type " + joinType);
    }
}
