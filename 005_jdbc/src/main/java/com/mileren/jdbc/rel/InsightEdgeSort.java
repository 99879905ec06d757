/*
 * Turns a sort in the InsightEdge convention into ORDER BY items and a rownum limit on the space
 * query. Once the input is implemented, each field collation is mapped through the input's field
 * names to "name ASC" or "name DESC". A literal fetch N becomes "rownum < N+1", and a missing
 * fetch passes null. The sort rule never builds this node with an offset, so offsets are not
 * translated. The cost is a tenth of Calcite's default sort cost.
 */
package com.mileren.jdbc.rel;

import com.mileren.jdbc.rules.InsightEdgeRules;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

/**
 * Sort node in the InsightEdge convention: its collation becomes the ORDER BY of the space query,
 * and its fetch a condition on rownum.
 */
public class InsightEdgeSort extends Sort implements InsightEdgeRel {

    public InsightEdgeSort(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, RelCollation collation, RexNode offset, RexNode fetch) {
        super(cluster, traitSet, input, collation, offset, fetch);
    }

    @Override
    public void implement(Implementor implementor) {
        // The input goes first so that any projection below has recorded the names the collation
        // indexes refer to.
        implementor.visitChild(0, getInput());
        List<String> fieldNames = InsightEdgeRules.inputFieldNames(implementor, getInput());
        List<String> order = new ArrayList<>();
        for (RelFieldCollation fieldCollation : collation.getFieldCollations()) {
            // Under the projection [id, amount], a descending collation on field index 1 gives
            // "amount DESC".
            order.add(fieldNames.get(fieldCollation.getFieldIndex()) + (fieldCollation.getDirection().isDescending() ? " DESC" : " ASC"));
        }
        // A sort with only a fetch has no field collations, so an empty list is added.
        implementor.addFieldOrder(order);
        // Rows are numbered from 1, so FETCH 3 keeps the rows below 4.
        implementor.addLimitOffsetClause(fetch == null ? null : "rownum < " + (RexLiteral.intValue(fetch) + 1));
    }

    @Override
    public Sort copy(RelTraitSet traitSet, RelNode newInput, RelCollation newCollation, RexNode offset, RexNode fetch) {
        // The copy takes the new collation and input, and keeps offset and fetch as given.
        return new InsightEdgeSort(getCluster(), traitSet, newInput, newCollation, offset, fetch);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Scaling the cost by 0.1 favours this sort over Calcite's own sort above the space query.
        return super.computeSelfCost(planner, mq).multiplyBy(0.1);
    }
}
