/*
 * Turns an aggregate of the query plan into the group-by part of the space query. implement first
 * lets the input register its fields with the implementor, then replaces the projection with group
 * keys and aggregations that name those input fields. functionName maps a planner aggregate kind
 * to the space's function name, and the lowered self cost makes the planner pick this node in
 * preference to an aggregate with the same base estimate.
 */
package com.mileren.jdbc.rel;

import com.mileren.jdbc.rules.InsightEdgeRules;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Aggregate node in the InsightEdge convention: its group keys and calls become the group-by
 * aggregation of the space query.
 */
public class InsightEdgeAggregate extends Aggregate implements InsightEdgeRel {

    public InsightEdgeAggregate(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, ImmutableBitSet groupSet,
                                List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls) {
        super(cluster, traitSet, input, groupSet, groupSets, aggCalls);
    }

    /**
     * The space's name for the call's function, or null when the space cannot compute it.
     */
    public static String functionName(AggregateCall call) {
        // SUM0 is sent as SUM as well, and any other kind, such as a DISTINCT-free statistical
        // function, gives null.
        switch (call.getAggregation().getKind()) {
            case COUNT:
                return "COUNT";
            case SUM:
            case SUM0:
                return "SUM";
            case MIN:
                return "MIN";
            case MAX:
                return "MAX";
            case AVG:
                return "AVG";
            default:
                return null;
        }
    }

    @Override
    public void implement(Implementor implementor) {
        // The child goes first, so the implementor already holds the input's fields when their
        // names are read below.
        implementor.visitChild(0, getInput());
        // The rows are the aggregated values, so the projection below only names the input columns.
        List<String> inputFields = new ArrayList<>(InsightEdgeRules.inputFieldNames(implementor, getInput()));
        // The output is made only of the group keys and aggregated values, so the input's
        // projected columns are dropped.
        implementor.getProjectionFields().clear();
        // Group keys are added in ascending column order, the order in which they appear in the
        // output row.
        for (int group : groupSet) {
            implementor.addGroup(inputFields.get(group));
        }
        List<String> outputNames = InsightEdgeRules.insightEdgeFieldNames(getRowType());
        for (int i = 0; i < aggCalls.size(); i++) {
            AggregateCall call = aggCalls.get(i);
            List<String> args = new ArrayList<>();
            for (int arg : call.getArgList()) {
                args.add(inputFields.get(arg));
            }
            // The output row lists the group columns first, then one column per call; for example
            // GROUP BY dept with COUNT(*) and SUM(salary) has cardinality 1, so the calls are
            // named by output columns 1 and 2, and COUNT(*) has an empty argument list.
            implementor.addAggregation(outputNames.get(groupSet.cardinality() + i), functionName(call), args);
        }
    }

    @Override
    public Aggregate copy(RelTraitSet traitSet, RelNode input, ImmutableBitSet groupSet, List<ImmutableBitSet> groupSets, List<AggregateCall> aggCalls) {
        return new InsightEdgeAggregate(getCluster(), traitSet, input, groupSet, groupSets, aggCalls);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // A tenth of the base estimate.
        return super.computeSelfCost(planner, mq).multiplyBy(0.1);
    }
}
