/*
 * Holds the planner rules that move logical projections, filters, sorts, aggregates and joins into
 * the InsightEdge convention, plus a converter back to the enumerable convention. It also holds
 * the helpers that translate filter conditions. Each push-down rule returns null to decline a node
 * it cannot express, and Calcite then keeps that operator itself. Examples are a node above an
 * aggregate or join, a computed projection, an offset, or a condition that does not translate.
 * InsightEdgeFilter.implement runs the same translateCondition again at query time, over the field
 * names recorded on the implementor.
 */
package com.mileren.jdbc.rules;

import com.mileren.jdbc.rel.DynamicParam;
import com.mileren.jdbc.rel.InsightEdgeAggregate;
import com.mileren.jdbc.rel.InsightEdgeFilter;
import com.mileren.jdbc.rel.InsightEdgeJoin;
import com.mileren.jdbc.rel.InsightEdgeProject;
import com.mileren.jdbc.rel.InsightEdgeRel;
import com.mileren.jdbc.rel.InsightEdgeSort;
import com.mileren.jdbc.rel.InsightEdgeToEnumerableConverter;
import com.mileren.jdbc.rel.SimpleRexNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.adapter.enumerable.EnumerableConvention;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimestampString;

/**
 * Planner rules that push projection, filter, order, limit, aggregation and joins into the
 * InsightEdge convention, and the converter back to Calcite's enumerable convention.
 */
public class InsightEdgeRules {

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private InsightEdgeRules() {
    }

    /**
     * The join rule is left out when server-side joins are disabled, so Calcite joins the two
     * sides itself.
     */
    public static List<RelOptRule> allRules(boolean disableServerSideJoins) {
        // The list is copied into an ArrayList because Arrays.asList is fixed-size and the join
        // rule may be appended.
        List<RelOptRule> rules = new ArrayList<>(Arrays.asList(
                InsightEdgeToEnumerableConverterRule.INSTANCE,
                InsightEdgeProjectRule.INSTANCE,
                InsightEdgeFilterRule.INSTANCE,
                InsightEdgeSortRule.INSTANCE,
                InsightEdgeAggregateRule.INSTANCE));
        if (!disableServerSideJoins) {
            rules.add(InsightEdgeJoinRule.INSTANCE);
        }
        return rules;
    }

    /**
     * The names of the row type's fields, which are the names of the space properties they read.
     */
    public static List<String> insightEdgeFieldNames(RelDataType rowType) {
        return rowType.getFieldNames();
    }

    /**
     * The field names of a node's input columns: below a projection, input column i is the i-th
     * projected field.
     */
    public static List<String> inputFieldNames(InsightEdgeRel.Implementor implementor, RelNode input) {
        // An empty projection list means no projection was recorded. With [amount, id] recorded,
        // input column 0 is named amount.
        return implementor.getProjectionFields().isEmpty() ? insightEdgeFieldNames(input.getRowType()) : implementor.getProjectionFields();
    }

    /**
     * Translates a column reference, through any CAST around it, to its field name; every other
     * expression gives null.
     */
    public static class RexToInsightEdgeTranslator extends RexVisitorImpl<String> {
        /**
         * The names are indexed by input column number.
         */
        private final List<String> fieldNames;

        public RexToInsightEdgeTranslator(List<String> fieldNames) {
            super(true);
            this.fieldNames = fieldNames;
        }

        @Override
        public String visitInputRef(RexInputRef inputRef) {
            // The index must lie within fieldNames.
            return fieldNames.get(inputRef.getIndex());
        }

        @Override
        public String visitCall(RexCall call) {
            // CAST(x AS ...) gives x's name and any other call gives null. Literals and dynamic
            // parameters fall to RexVisitorImpl's defaults, which return null.
            return call.getKind() == SqlKind.CAST ? call.getOperands().get(0).accept(this) : null;
        }
    }

    /**
     * Translates a filter condition into a SimpleRexNode tree over the given field names, adding
     * a DynamicParam for each '?' in the order they appear; null when any part cannot be run by the
     * space.
     */
    public static SimpleRexNode translateCondition(RexNode node, List<String> fieldNames, List<DynamicParam> dynamicParams) {
        // A bare column or literal used as the whole condition is not translated.
        if (!(node instanceof RexCall)) {
            return null;
        }
        RexCall call = (RexCall) node;
        List<SimpleRexNode> operands = new ArrayList<>();
        SqlKind kind = call.getKind();
        switch (kind) {
            case AND:
            case OR:
            case NOT:
                // One untranslatable operand rejects the whole condition. For example, "a = 1 AND
                // f(b) > 2" gives null, not just "a = 1".
                for (RexNode operand : call.getOperands()) {
                    SimpleRexNode translated = translateCondition(operand, fieldNames, dynamicParams);
                    if (translated == null) {
                        return null;
                    }
                    operands.add(translated);
                }
                break;
            case IS_NULL:
            case IS_NOT_NULL: {
                // Only the first operand is read; it must be a column, possibly under CASTs.
                String field = call.getOperands().get(0).accept(new RexToInsightEdgeTranslator(fieldNames));
                if (field == null) {
                    return null;
                }
                operands.add(new SimpleRexNode(SqlKind.INPUT_REF, field, null));
                break;
            }
            case EQUALS:
            case NOT_EQUALS:
            case LESS_THAN:
            case LESS_THAN_OR_EQUAL:
            case GREATER_THAN:
            case GREATER_THAN_OR_EQUAL:
            case LIKE: {
                // A LIKE with an ESCAPE clause has three operands and is declined here.
                if (call.getOperands().size() != 2) {
                    return null;
                }
                RexNode left = call.getOperands().get(0);
                RexNode right = call.getOperands().get(1);
                RexToInsightEdgeTranslator translator = new RexToInsightEdgeTranslator(fieldNames);
                String field = left.accept(translator);
                // A value on the left is moved to the right: "5 < x" becomes "x > 5".
                if (field == null && kind != SqlKind.LIKE) {
                    // LIKE is not swapped, because "pattern LIKE column" does not mean "column
                    // LIKE pattern". If the right side is not a column either, field stays null
                    // and the method returns null below.
                    field = right.accept(translator);
                    right = left;
                    // reverse() turns LESS_THAN into GREATER_THAN and leaves EQUALS as it is.
                    kind = kind.reverse();
                }
                // The value side must be a literal or a '?' parameter once any CASTs are removed.
                SimpleRexNode value = field == null ? null : translateValue(right, field, dynamicParams);
                if (value == null) {
                    return null;
                }
                operands.add(new SimpleRexNode(SqlKind.INPUT_REF, field, null));
                operands.add(value);
                break;
            }
            default:
                return null;
        }
        // The node keeps the possibly reversed kind, and its operands in left-to-right order.
        return new SimpleRexNode(kind, call.getOperator().getName(), operands);
    }

    /**
     * Strips CASTs from the value. A '?' parameter becomes a "?" node and is recorded against its
     * field, and a supported literal becomes its text in the query. Anything else gives null,
     * which rejects the enclosing condition.
     */
    private static SimpleRexNode translateValue(RexNode node, String field, List<DynamicParam> dynamicParams) {
        while (node.getKind() == SqlKind.CAST) {
            node = ((RexCall) node).getOperands().get(0);
        }
        if (node instanceof RexDynamicParam) {
            RexDynamicParam param = (RexDynamicParam) node;
            // Only DATE parameters get a specific class; every other type is recorded as Object.
            Class type = param.getType().getSqlTypeName() == SqlTypeName.DATE ? java.sql.Date.class : Object.class;
            // The parameter with index 1, compared with amount, is recorded as "?1" for field
            // amount.
            dynamicParams.add(new DynamicParam("?" + param.getIndex(), field, type));
            return new SimpleRexNode(SqlKind.DYNAMIC_PARAM, "?", null);
        }
        if (!(node instanceof RexLiteral)) {
            return null;
        }
        RexLiteral literal = (RexLiteral) node;
        String value;
        switch (literal.getTypeName()) {
            case CHAR:
            case VARCHAR:
                // CHAR and VARCHAR values are written inside single quotes.
                value = "'" + literal.getValueAs(String.class) + "'";
                break;
            case DATE:
                value = "'" + literal.getValueAs(DateString.class) + "'";
                break;
            case TIMESTAMP:
                // The space between the date and the time becomes 'T', the ISO-8601 local
                // date-time form.
                value = "'" + literal.getValueAs(TimestampString.class).toString().replace(' ', 'T') + "'";
                break;
            case BOOLEAN:
                value = String.valueOf(literal.getValueAs(Boolean.class));
                break;
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
            case DECIMAL:
            case FLOAT:
            case REAL:
            case DOUBLE:
                // toPlainString avoids exponent notation: a value of 1E+2 is written as "100".
                value = literal.getValueAs(BigDecimal.class).toPlainString();
                break;
            default:
                // Any other literal type, such as an interval or binary value, makes the whole
                // condition untranslatable.
                return null;
        }
        return new SimpleRexNode(SqlKind.LITERAL, value, null);
    }

    /**
     * True when the input computes its rows from one of the given kinds of node, through any of
     * the planner's equivalent forms of it and of its inputs.
     */
    private static boolean derivesFrom(RelNode input, List<Class<? extends RelNode>> kinds, Set<RelNode> seen) {
        // The match is checked before the seen set, so a node reached a second time still counts
        // if it matches.
        if (kinds.stream().anyMatch(kind -> kind.isInstance(input))) {
            return true;
        }
        // The seen set stops the walk from looping through subsets that lead back to one another
        // in the planner's graph.
        if (!seen.add(input)) {
            return false;
        }
        List<RelNode> sources = input.getInputs();
        if (input instanceof RelSubset) {
            // A subset of another convention may hold no node yet; its set's first node computes
            // the same rows.
            sources = ((RelSubset) input).getRelList();
            sources.add(((RelSubset) input).getOriginal());
        }
        // The walk descends through every source and is true if any path reaches a matching kind.
        return sources.stream().anyMatch(source -> derivesFrom(source, kinds, seen));
    }

    /**
     * True when the input already aggregates or joins, which the space query cannot continue.
     */
    private static boolean overAggregateOrJoin(RelNode input) {
        // A fresh seen set is made for each check.
        return derivesFrom(input, Arrays.asList(Aggregate.class, Join.class), new HashSet<>());
    }

    /**
     * Wraps any node of the InsightEdge convention in a converter to the enumerable convention,
     * where Calcite runs the rest of the plan.
     */
    private static class InsightEdgeToEnumerableConverterRule extends ConverterRule {
        static final InsightEdgeToEnumerableConverterRule INSTANCE = new InsightEdgeToEnumerableConverterRule();

        private InsightEdgeToEnumerableConverterRule() {
            super(RelNode.class, InsightEdgeRel.CONVENTION, EnumerableConvention.INSTANCE, "InsightEdgeToEnumerableConverterRule");
        }

        @Override
        public RelNode convert(RelNode rel) {
            // Only the convention trait changes; the others, such as collation, are kept.
            RelTraitSet newTraitSet = rel.getTraitSet().replace(getOutConvention());
            return new InsightEdgeToEnumerableConverter(rel.getCluster(), newTraitSet, rel);
        }
    }

    private static class InsightEdgeProjectRule extends ConverterRule {
        static final InsightEdgeProjectRule INSTANCE = new InsightEdgeProjectRule();

        private InsightEdgeProjectRule() {
            super(LogicalProject.class, Convention.NONE, InsightEdgeRel.CONVENTION, "InsightEdgeProjectRule");
        }

        @Override
        public RelNode convert(RelNode rel) {
            LogicalProject project = (LogicalProject) rel;
            // Only plain columns are projected by the space.
            for (RexNode node : project.getProjects()) {
                // A computed column such as "amount * 2" declines the whole projection.
                if (!(node instanceof RexInputRef)) {
                    return null;
                }
            }
            // A projection over an aggregate or join is left to Calcite.
            if (overAggregateOrJoin(project.getInput())) {
                return null;
            }
            RelTraitSet traitSet = project.getTraitSet().replace(InsightEdgeRel.CONVENTION);
            // convert asks the planner for the input in the InsightEdge convention, which the
            // other rules, down to the scan, must supply.
            return new InsightEdgeProject(project.getCluster(), traitSet, convert(project.getInput(), InsightEdgeRel.CONVENTION),
                    project.getProjects(), project.getRowType());
        }
    }

    private static class InsightEdgeFilterRule extends ConverterRule {
        static final InsightEdgeFilterRule INSTANCE = new InsightEdgeFilterRule();

        private InsightEdgeFilterRule() {
            super(LogicalFilter.class, Convention.NONE, InsightEdgeRel.CONVENTION, "InsightEdgeFilterRule");
        }

        @Override
        public RelNode convert(RelNode rel) {
            LogicalFilter filter = (LogicalFilter) rel;
            // The condition is translated here into a list that is then discarded, only to test
            // it; parameters are collected again when the node is implemented.
            if (overAggregateOrJoin(filter.getInput())
                    || translateCondition(filter.getCondition(), insightEdgeFieldNames(filter.getInput().getRowType()), new ArrayList<>()) == null) {
                return null;
            }
            RelTraitSet traitSet = filter.getTraitSet().replace(InsightEdgeRel.CONVENTION);
            return new InsightEdgeFilter(filter.getCluster(), traitSet, convert(filter.getInput(), InsightEdgeRel.CONVENTION), filter.getCondition());
        }
    }

    private static class InsightEdgeSortRule extends ConverterRule {
        static final InsightEdgeSortRule INSTANCE = new InsightEdgeSortRule();

        private InsightEdgeSortRule() {
            super(LogicalSort.class, Convention.NONE, InsightEdgeRel.CONVENTION, "InsightEdgeSortRule");
        }

        @Override
        public RelNode convert(RelNode rel) {
            Sort sort = (Sort) rel;
            // A limit reaches the space only as a number; an offset is left to Calcite.
            if (overAggregateOrJoin(sort.getInput()) || sort.offset != null
                    || (sort.fetch != null && !(sort.fetch instanceof RexLiteral))) {
                return null;
            }
            // The output carries the sort's collation, while the input is requested with an empty
            // collation, so the planner does not require the input to be sorted.
            RelTraitSet traitSet = sort.getTraitSet().replace(InsightEdgeRel.CONVENTION).replace(sort.getCollation());
            return new InsightEdgeSort(sort.getCluster(), traitSet,
                    convert(sort.getInput(), traitSet.replace(RelCollations.EMPTY)), sort.getCollation(), sort.offset, sort.fetch);
        }
    }

    private static class InsightEdgeAggregateRule extends ConverterRule {
        static final InsightEdgeAggregateRule INSTANCE = new InsightEdgeAggregateRule();

        private InsightEdgeAggregateRule() {
            super(LogicalAggregate.class, Convention.NONE, InsightEdgeRel.CONVENTION, "InsightEdgeAggregateRule");
        }

        @Override
        public RelNode convert(RelNode rel) {
            LogicalAggregate aggregate = (LogicalAggregate) rel;
            // Group.SIMPLE excludes GROUPING SETS, ROLLUP and CUBE.
            if (aggregate.getGroupType() != Aggregate.Group.SIMPLE || overAggregateOrJoin(aggregate.getInput())) {
                return null;
            }
            for (AggregateCall call : aggregate.getAggCallList()) {
                // A DISTINCT aggregate, a FILTER clause, or a function
                // InsightEdgeAggregate.functionName cannot name declines the aggregate.
                if (call.isDistinct() || call.hasFilter() || InsightEdgeAggregate.functionName(call) == null) {
                    return null;
                }
            }
            RelTraitSet traitSet = aggregate.getTraitSet().replace(InsightEdgeRel.CONVENTION);
            return new InsightEdgeAggregate(aggregate.getCluster(), traitSet, convert(aggregate.getInput(), InsightEdgeRel.CONVENTION),
                    aggregate.getGroupSet(), aggregate.getGroupSets(), aggregate.getAggCallList());
        }
    }

    private static class InsightEdgeJoinRule extends ConverterRule {
        static final InsightEdgeJoinRule INSTANCE = new InsightEdgeJoinRule();

        private InsightEdgeJoinRule() {
            super(LogicalJoin.class, Convention.NONE, InsightEdgeRel.CONVENTION, "InsightEdgeJoinRule");
        }

        @Override
        public RelNode convert(RelNode rel) {
            LogicalJoin join = (LogicalJoin) rel;
            // The space joins INNER, LEFT and RIGHT only. Each side must be a plain query of one
            // type, and the condition must compare a column of one side with a column of the other.
            if (!EnumSet.of(JoinRelType.INNER, JoinRelType.LEFT, JoinRelType.RIGHT).contains(join.getJoinType())) {
                return null;
            }
            for (RelNode input : join.getInputs()) {
                // Unlike the other rules, a join also declines a side that contains a sort.
                if (derivesFrom(input, Arrays.asList(Aggregate.class, Join.class, Sort.class), new HashSet<>())) {
                    return null;
                }
            }
            // The left field count splits the joined row's column indexes: with 3 left fields, 0
            // to 2 are left and 3 and up are right.
            if (!isJoinCondition(join.getCondition(), join.getLeft().getRowType().getFieldCount())) {
                return null;
            }
            RelTraitSet traitSet = join.getTraitSet().replace(InsightEdgeRel.CONVENTION);
            return new InsightEdgeJoin(join.getCluster(), traitSet, convert(join.getLeft(), InsightEdgeRel.CONVENTION), convert(join.getRight(), InsightEdgeRel.CONVENTION),
                    join.getCondition(), join.getVariablesSet(), join.getJoinType());
        }

        /**
         * Accepts only ANDs and ORs of exactly two such conditions, or comparisons between two
         * columns that lie on opposite sides. With 5 left fields, $0 = $5 passes while $0 = $1
         * fails. Any other kind, NOT_EQUALS among them, returns false.
         */
        private static boolean isJoinCondition(RexNode node, int leftFieldCount) {
            if (!(node instanceof RexCall)) {
                return false;
            }
            List<RexNode> operands = ((RexCall) node).getOperands();
            switch (node.getKind()) {
                case AND:
                case OR:
                    // An AND of three conditions has three operands and is rejected.
                    return operands.size() == 2
                            && isJoinCondition(operands.get(0), leftFieldCount) && isJoinCondition(operands.get(1), leftFieldCount);
                case EQUALS:
                case LESS_THAN:
                case LESS_THAN_OR_EQUAL:
                case GREATER_THAN:
                case GREATER_THAN_OR_EQUAL:
                    // The != is true only when exactly one of the two indexes falls on the left
                    // side.
                    return operands.get(0) instanceof RexInputRef && operands.get(1) instanceof RexInputRef
                            && (((RexInputRef) operands.get(0)).getIndex() < leftFieldCount)
                            != (((RexInputRef) operands.get(1)).getIndex() < leftFieldCount);
                default:
                    return false;
            }
        }
    }
}
