package com.mileren.jdbc.exec.join;

import com.mileren.async.AsyncResult;
import com.mileren.document.SpaceDocument;
import com.mileren.jdbc.InsightEdgeDriverProps;
import com.mileren.jdbc.InsightEdgeQueryBuilder;
import com.mileren.jdbc.Utils;
import com.mileren.jdbc.exec.join.JoinArgs.Relation;
import com.mileren.jdbc.exec.join.condition.JoinConditionFieldsCollector;
import com.mileren.jdbc.exec.join.condition.JoinConditionMatcher;
import com.mileren.jdbc.exec.join.condition.JoinConditionSidesFlipper;
import com.mileren.jdbc.exec.join.condition.JoinNode;
import com.mileren.query.aggregators.SpaceEntriesAggregatorContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.sql.JoinType;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.executor.DistributedTask;
import org.openspaces.core.executor.TaskGigaSpaceAware;

/**
 * Joins two types inside the space. It goes through the entries of one side (the first) and
 * collects, for each, the matching rows of the other (the second): the left side goes first in a
 * LEFT join, the right side in a RIGHT join, and in an INNER join the larger side, so that the
 * smaller one is the one held. An equality conjunction is matched by key values, any other
 * condition row by row.
 */
public class DistributedJoinTask implements DistributedTask<JoinResult, JoinResult>, TaskGigaSpaceAware {
    private final JoinArgs joinArgs;
    private final String taskId;
    private final InsightEdgeDriverProps driverProps;
    private transient GigaSpace gigaSpace;

    public DistributedJoinTask(JoinArgs joinArgs, String taskId, InsightEdgeDriverProps driverProps) {
        this.joinArgs = joinArgs;
        this.taskId = taskId;
        this.driverProps = driverProps;
    }

    @Override
    public void setGigaSpace(GigaSpace gigaSpace) {
        this.gigaSpace = gigaSpace;
    }

    @Override
    public JoinResult execute() {
        JoinType joinType = joinArgs.getJoinType();
        boolean leftFirst;
        switch (joinType) {
            case INNER:
                leftFirst = joinArgs.getLeft().getRowCount() >= joinArgs.getRight().getRowCount();
                break;
            case LEFT:
                leftFirst = true;
                break;
            case RIGHT:
                leftFirst = false;
                break;
            default:
                throw new IllegalArgumentException("Join task " + taskId + " cannot run a " + joinType + " join");
        }
        Relation first = leftFirst ? joinArgs.getLeft() : joinArgs.getRight();
        Relation second = leftFirst ? joinArgs.getRight() : joinArgs.getLeft();
        JoinNode condition = leftFirst ? joinArgs.getJoinCondition() : JoinConditionSidesFlipper.flip(joinArgs.getJoinCondition());
        List<String> firstKeys = JoinConditionFieldsCollector.collectFields(condition, true);
        List<String> secondKeys = JoinConditionFieldsCollector.collectFields(condition, false);
        Calendar calendar = driverProps.getConnectionCalendar();

        List<SpaceDocument> secondEntries = Arrays.asList(read(second));
        Map<List<Object>, List<SpaceDocument>> byKey = null;
        if (joinArgs.getJoinTraits().contains(JoinTrait.EQUALITY_CONJUNCTION)) {
            byKey = new HashMap<>();
            for (SpaceDocument entry : secondEntries) {
                byKey.computeIfAbsent(Utils.getDocumentFields(entry, secondKeys), key -> new ArrayList<>()).add(entry);
            }
        }
        List<JoinedRows> joinedRows = new ArrayList<>();
        for (SpaceDocument firstEntry : read(first)) {
            SpaceEntriesAggregatorContext entry = firstEntry::getProperty;
            List<SpaceDocument> candidates = byKey == null ? secondEntries
                    : byKey.getOrDefault(Utils.getDocumentFields(firstEntry, firstKeys), Collections.emptyList());
            List<Object[]> matches = new ArrayList<>();
            for (SpaceDocument candidate : candidates) {
                if (JoinConditionMatcher.eval(entry, candidate, condition)) {
                    matches.add(Utils.convertSpaceDocToArray(candidate, second.getFields(), calendar));
                }
            }
            // An inner join keeps only matched rows; an outer one keeps every row of its first side.
            if (!matches.isEmpty() || joinType != JoinType.INNER) {
                joinedRows.add(new JoinedRows(Utils.convertEntryToArray(entry, first.getFields(), calendar), matches));
            }
        }
        return new JoinResult(joinedRows);
    }

    private SpaceDocument[] read(Relation relation) {
        return gigaSpace.readMultiple(new InsightEdgeQueryBuilder(relation.getTypeName())
                .withWhereClause(relation.getWhereClause(), null)
                .withBindParameters(relation.getDynamicParams())
                .build());
    }

    /**
     * Joins the rows of every partition; a partition that failed fails the join.
     */
    @Override
    public JoinResult reduce(List<AsyncResult<JoinResult>> results) throws Exception {
        List<JoinedRows> joinedRows = new ArrayList<>();
        for (AsyncResult<JoinResult> result : results) {
            if (result.getException() != null) {
                throw result.getException();
            }
            joinedRows.addAll(result.getResult().getJoinedRows());
        }
        return new JoinResult(joinedRows);
    }
}
