/*
 * A projection in the InsightEdge convention that adds its output fields to the shared
 * Implementor. It first implements its input into the same Implementor. It then translates each
 * projected expression into a field name, using the input's field names, and appends them to the
 * projection list. Its cost is reported as one tenth of the base Project cost.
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
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;

/**
 * Sub-class of {@link org.apache.calcite.rel.core.Project}
 * in the InsightEdge calling convention.
 */
public class InsightEdgeProject extends Project implements InsightEdgeRel {
    public InsightEdgeProject(RelOptCluster cluster, RelTraitSet traitSet, RelNode input, List<? extends RexNode> projects, RelDataType rowType) {
        super(cluster, traitSet, input, projects, rowType);
    }

    @Override
    public void implement(Implementor implementor) {
        // The child writes into this same Implementor, so any projection fields it adds come
        // before this node's fields in the list.
        implementor.visitChild(0, getInput());

        List<String> fieldNames = InsightEdgeRules.insightEdgeFieldNames(getInput().getRowType());
        InsightEdgeRules.RexToInsightEdgeTranslator translator = new InsightEdgeRules.RexToInsightEdgeTranslator(fieldNames);
        List<String> fields = new ArrayList<>();
        // Only the expression side of each pair is translated, and the output alias in pair.right
        // is not recorded.
        for (Pair<RexNode, String> pair : getNamedProjects()) {
            fields.add(pair.left.accept(translator));
        }
        implementor.addProjectionFields(fields);
    }

    @Override
    public Project copy(RelTraitSet traitSet, RelNode input, List<RexNode> projects, RelDataType rowType) {
        return new InsightEdgeProject(getCluster(), traitSet, input, projects, rowType);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        return super.computeSelfCost(planner, mq).multiplyBy(0.1);
    }
}
