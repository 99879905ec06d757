/*
 * A Calcite join in the InsightEdge convention that turns itself into join settings on an
 * Implementor. When implemented, it sends each input to its own child Implementor, records the
 * join type name and both inputs' field names, and converts the Calcite condition into a tree of
 * JoinNode objects. Condition operands are column indexes into the combined join row. Comparisons
 * are rewritten so the left input's column always comes first. The planner is given one tenth of
 * the base Join cost for this node.
 */
package com.mileren.jdbc.rel;

import com.mileren.jdbc.exec.join.condition.JoinAndNode;
import com.mileren.jdbc.exec.join.condition.JoinEqNode;
import com.mileren.jdbc.exec.join.condition.JoinGtEqNode;
import com.mileren.jdbc.exec.join.condition.JoinGtNode;
import com.mileren.jdbc.exec.join.condition.JoinLessEqNode;
import com.mileren.jdbc.exec.join.condition.JoinLessNode;
import com.mileren.jdbc.exec.join.condition.JoinNode;
import com.mileren.jdbc.exec.join.condition.JoinOrNode;
import com.mileren.jdbc.rules.InsightEdgeRules;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

public class InsightEdgeJoin extends Join implements InsightEdgeRel {

    /**
     * Maps each ordering operator to its reversed form for when the operands are swapped. "=" is
     * not a key, so getOrDefault leaves it unchanged.
     */
    private static final Map<String, String> MIRRORED = Map.of(">", "<", ">=", "<=", "<", ">", "<=", ">=");

    public InsightEdgeJoin(RelOptCluster cluster, RelTraitSet traitSet, RelNode left, RelNode right, RexNode condition,
                           Set<CorrelationId> variablesSet, JoinRelType joinType) {
        super(cluster, traitSet, left, right, condition, variablesSet, joinType);
    }

    @Override
    public void implement(Implementor implementor) {
        // The two inputs are implemented into separate child Implementors, not into this one, so
        // each side's table, projections and filters stay apart; visitLeftJoin is also what makes
        // isJoin() true.
        implementor.visitLeftJoin(left);
        implementor.visitRightJoin(right);
        String joinType = getJoinType().name();
        implementor.setJoinType(joinType);

        // The field order is system fields, then left fields, then right fields, matching how the
        // condition's input indexes count across the joined row. For example, with a 3-field left
        // input and no system fields, index 3 names the right input's first field.
        RelDataType joinedRowType = getCluster().getTypeFactory().builder()
                .addAll(getSystemFieldList())
                .addAll(this.getLeft().getRowType().getFieldList())
                .addAll(this.getRight().getRowType().getFieldList())
                .build();
        List<String> fieldNames = InsightEdgeRules.insightEdgeFieldNames(joinedRowType);
        InsightEdgeRules.RexToInsightEdgeTranslator translator = new InsightEdgeRules.RexToInsightEdgeTranslator(fieldNames);

        // The translator resolves each RexInputRef against the combined name list, so the whole
        // condition is mapped through the one translator built above.
        JoinNode joinCondition = traverseCondition(condition, translator);
        implementor.setJoinCondition(joinCondition);

        // Unlike the combined list used for the condition, these lists hold each input's own field
        // names, indexed from zero within that input.
        implementor.setJoinLeftFields(InsightEdgeRules.insightEdgeFieldNames(this.getLeft().getRowType()));
        implementor.setJoinRightFields(InsightEdgeRules.insightEdgeFieldNames(this.getRight().getRowType()));
    }

    @Override
    public Join copy(RelTraitSet traitSet, RexNode conditionExpr, RelNode left, RelNode right, JoinRelType joinType, boolean semiJoinDone) {
        return new InsightEdgeJoin(getCluster(), traitSet, left, right, conditionExpr, getVariablesSet(), joinType);
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        // Scaling the inherited estimate by 0.1 makes this node look ten times cheaper than a
        // plain Join with the same inputs, so the planner tends to pick it.
        return super.computeSelfCost(planner, mq).multiplyBy(0.1);
    }

    /**
     * Recursively maps the condition: comparisons become leaf nodes, with the operator mirrored
     * when the right input's column comes first, and AND/OR become binary nodes, nested to the
     * left for three or more operands. Any other operator, including a bare non-call expression,
     * raises an exception.
     */
    private JoinNode traverseCondition(RexNode rexNode, InsightEdgeRules.RexToInsightEdgeTranslator translator) {
        RexCall rexCall = (RexCall) rexNode;
        List<RexNode> operands = rexCall.getOperands();
        // Reading operand 1 needs at least two operands, so a one-operand call fails here with an
        // index exception before the operator is checked.
        RexNode op1 = operands.get(0);
        RexNode op2 = operands.get(1);
        String operator = rexCall.getOperator().getName();
        // getJoinFields puts the left input's column first, so a comparison written right column
        // first is read with its operator mirrored.
        if (op1 instanceof RexInputRef && !isLeftConditionField((RexInputRef) op1)) {
            // Example: with a 2-field left input, `$3 > $0` has a right-side first operand, so ">"
            // becomes "<", and getJoinFields swaps the names to give JoinLessNode($0, $3), which
            // has the same meaning. For AND and OR the first operand is a call, so no mirroring
            // happens.
            operator = MIRRORED.getOrDefault(operator, operator);
        }

        if ("=".equals(operator)) {
            // getJoinFields casts the first operand to RexInputRef, so a comparison whose first
            // operand is not a column reference fails there.
            JoinFields joinFields = getJoinFields(op1, op2, translator);
            return new JoinEqNode(joinFields.getLeft(), joinFields.getRight());
        } else if (">".equals(operator)) {
            JoinFields joinFields = getJoinFields(op1, op2, translator);
            return new JoinGtNode(joinFields.getLeft(), joinFields.getRight());
        } else if (">=".equals(operator)) {
            JoinFields joinFields = getJoinFields(op1, op2, translator);
            return new JoinGtEqNode(joinFields.getLeft(), joinFields.getRight());
        } else if ("<".equals(operator)) {
            JoinFields joinFields = getJoinFields(op1, op2, translator);
            return new JoinLessNode(joinFields.getLeft(), joinFields.getRight());
        } else if ("<=".equals(operator)) {
            JoinFields joinFields = getJoinFields(op1, op2, translator);
            return new JoinLessEqNode(joinFields.getLeft(), joinFields.getRight());
        } else if ("AND".equalsIgnoreCase(operator)) {
            JoinNode left = traverseCondition(op1, translator);
            JoinNode right = traverseCondition(op2, translator);
            // Operands past the second fold in from the left. For AND(a, b, c), the loop sets left
            // to AND(a, b) and right to c, giving AND(AND(a, b), c). With exactly two operands the
            // loop body never runs.
            for (RexNode op : operands.subList(2, operands.size())) {
                left = new JoinAndNode(left, right);
                right = traverseCondition(op, translator);
            }
            return new JoinAndNode(left, right);
        } else if ("OR".equalsIgnoreCase(operator)) {
            JoinNode left = traverseCondition(op1, translator);
            JoinNode right = traverseCondition(op2, translator);
            for (RexNode op : operands.subList(2, operands.size())) {
                left = new JoinOrNode(left, right);
                right = traverseCondition(op, translator);
            }
            return new JoinOrNode(left, right);
        } else {
            throw new RuntimeException("Unexpected operator " + operator);
        }
    }

    /**
     * The side is decided by index alone. With a 3-field left input, indexes 0 to 2 are left-side
     * and 3 and up are right-side.
     */
    private boolean isLeftConditionField(RexInputRef ref) {
        return ref.getIndex() < getLeft().getRowType().getFieldCount();
    }

    /**
     * Both operands are translated first, and then the pair is ordered by the first operand's side
     * only. The result always has the left-input name in left when that operand is a left-side
     * column.
     */
    private JoinFields getJoinFields(RexNode op1, RexNode op2, InsightEdgeRules.RexToInsightEdgeTranslator translator) {
        String field1 = op1.accept(translator);
        String field2 = op2.accept(translator);
        String left;
        String right;
        if (isLeftConditionField((RexInputRef) op1)) {
            left = field1;
            right = field2;
        } else {
            left = field2;
            right = field1;
        }
        return new JoinFields(left, right);
    }

    /**
     * Holds a translated pair of field names, ordered as left input then right input, for building
     * a comparison node.
     */
    private static class JoinFields {
        private String left;
        private String right;

        public JoinFields(String left, String right) {
            this.left = left;
            this.right = right;
        }

        public String getLeft() {
            return left;
        }

        public String getRight() {
            return right;
        }
    }
}
