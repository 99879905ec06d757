/*
 * Turns a filter in the InsightEdge convention into the where clause of the space query. The input
 * is implemented first, and the condition's column indexes are then read through the names it
 * recorded. The translated condition is combined with any earlier one and printed, and its '?'
 * parameters are appended to the implementor's list. The planner cost is a tenth of Calcite's
 * default filter cost, so the pushed-down form is costed below it.
 */
package com.mileren.jdbc.rel;

import com.mileren.jdbc.rules.InsightEdgeRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;

/**
 * Filter node in the InsightEdge convention: its condition becomes the where clause of the space
 * query, with a '?' for each dynamic parameter.
 */
public class InsightEdgeFilter extends Filter implements InsightEdgeRel {

    public InsightEdgeFilter(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, RexNode condition) {
        super(cluster, traitSet, input, condition);
    }

    @Override
    public void implement(Implementor implementor) {
        // The child must be implemented first, because inputFieldNames reads the projection fields
        // that the child records on the implementor.
        implementor.visitChild(0, getInput());
        List<String> fieldNames = InsightEdgeRules.inputFieldNames(implementor, getInput());
        List<DynamicParam> dynamicParams = new ArrayList<>();
        // Parameters go into a local list first, in the order their '?' appear in this condition.
        SimpleRexNode whereItems = InsightEdgeRules.translateCondition(condition, fieldNames, dynamicParams);
        // A filter over a filter adds its condition to the one below.
        if (implementor.getWhereItems() != null) {
            // The earlier condition A and this condition B become AND(A, B), with A first.
            whereItems = new SimpleRexNode(SqlKind.AND, "AND", new ArrayList<>(Arrays.asList(implementor.getWhereItems(), whereItems)));
        }
        // Both the tree and its printed text are recorded; printSimpleRexNode gets null here.
        implementor.addWhereItems(whereItems);
        implementor.addWhereClause(whereItems.printSimpleRexNode(null));
        // These parameters come after any the input already collected, the same order in which the
        // AND above places the two conditions.
        implementor.getDynamicParams().addAll(dynamicParams);
    }

    @Override
    public Filter copy(RelTraitSet traitSet, RelNode input, RexNode condition) {
        // The copy keeps this node's cluster, and the planner supplies the other parts.
        return new InsightEdgeFilter(getCluster(), traitSet, input, condition);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Scaling Calcite's default cost by 0.1 makes this node cheaper than an unconverted filter
        // over the same rows.
        return super.computeSelfCost(planner, mq).multiplyBy(0.1);
    }
}
