/*
 * Turns a subtree built in the InsightEdge calling convention into Calcite's enumerable convention
 * by generating linq4j code that, at run time, calls a find or find-join method on the
 * InsightEdgeQueryable table. implement first walks the single input with an
 * InsightEdgeRel.Implementor, which gathers the where clause, projections, ordering, aggregations,
 * dynamic parameters and, for joins, both sides and the join condition. findJoin or find then
 * appends each gathered value to a BlockBuilder as a named local variable, and passes those locals
 * to one method call whose result the block returns. The helper methods turn in-memory values into
 * expressions that rebuild equal objects inside the generated code: lists, DynamicParam entries,
 * SimpleRexNode trees, aggregation pairs and JoinNode condition trees.
 */
package com.mileren.jdbc.rel;

import com.mileren.jdbc.InsightEdgeMethod;
import com.mileren.jdbc.InsightEdgeQueryable;
import com.mileren.jdbc.exec.join.condition.JoinAndNode;
import com.mileren.jdbc.exec.join.condition.JoinBinaryNode;
import com.mileren.jdbc.exec.join.condition.JoinEqNode;
import com.mileren.jdbc.exec.join.condition.JoinGtEqNode;
import com.mileren.jdbc.exec.join.condition.JoinGtNode;
import com.mileren.jdbc.exec.join.condition.JoinLessEqNode;
import com.mileren.jdbc.exec.join.condition.JoinLessNode;
import com.mileren.jdbc.exec.join.condition.JoinNode;
import com.mileren.jdbc.exec.join.condition.JoinNodeVisitor;
import com.mileren.jdbc.exec.join.condition.JoinOrNode;
import com.mileren.jdbc.rules.InsightEdgeRules;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.lang.reflect.Constructor;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.adapter.enumerable.EnumerableRel;
import org.apache.calcite.adapter.enumerable.EnumerableRelImplementor;
import org.apache.calcite.adapter.enumerable.JavaRowFormat;
import org.apache.calcite.adapter.enumerable.PhysType;
import org.apache.calcite.adapter.enumerable.PhysTypeImpl;
import org.apache.calcite.linq4j.tree.BlockBuilder;
import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.linq4j.tree.Expressions;
import org.apache.calcite.linq4j.tree.MethodCallExpression;
import org.apache.calcite.linq4j.tree.NewExpression;
import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterImpl;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.Pair;

/**
 * Has exactly one input, and only the calling-convention trait (ConventionTraitDef) differs
 * between this node and its input.
 */
public class InsightEdgeToEnumerableConverter extends ConverterImpl implements EnumerableRel {
    public InsightEdgeToEnumerableConverter(RelOptCluster cluster, RelTraitSet traits, RelNode child) {
        super(cluster, ConventionTraitDef.INSTANCE, traits, child);
    }

    @Override
    public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        // sole(inputs) requires the input list to hold exactly one node, and the new converter
        // keeps this node's cluster.
        return new InsightEdgeToEnumerableConverter(getCluster(), traitSet, sole(inputs));
    }

    @Override
    public Result implement(EnumerableRelImplementor implementor, Prefer pref) {
        // The implementor is empty until visitChild walks input 0, so visitChild must run before
        // isJoin or any getter is read.
        final InsightEdgeRel.Implementor insightEdgeImplementor = new InsightEdgeRel.Implementor();
        insightEdgeImplementor.visitChild(0, getInput());
        if (insightEdgeImplementor.isJoin()) {
            return findJoin(implementor, pref, insightEdgeImplementor);
        }
        return find(implementor, pref, insightEdgeImplementor);
    }

    private Result findJoin(EnumerableRelImplementor implementor, Prefer pref, InsightEdgeRel.Implementor insightEdgeImplementor) {
        final BlockBuilder list = new BlockBuilder();
        // Rows are arrays unless pref asks for another format, and fieldClass(i) on this physType
        // supplies each column's Java class for the field pairs built below.
        final PhysType physType = PhysTypeImpl.of(implementor.getTypeFactory(), rowType, pref.prefer(JavaRowFormat.ARRAY));
        // The generated call goes to the left table's queryable; the right table is reached only
        // through its space type name and routing field, passed as constants.
        final Expression table = list.append("table", insightEdgeImplementor.getJoinLeft().getTable().getExpression(InsightEdgeQueryable.class));
        final Expression joinType = list.append("joinType", Expressions.constant(insightEdgeImplementor.getJoinType()));
        final Expression rightTypeName = list.append("rightTypeName", Expressions.constant(insightEdgeImplementor.getJoinRight().getInsightEdgeTable().getSpaceTypeName()));
        final Expression rightRoutingField = list.append("rightRoutingField", Expressions.constant(insightEdgeImplementor.getJoinRight().getInsightEdgeTable().getRoutingFieldName()));
        final Expression leftDynamicParams = list.append("leftDynamicParams", dynamicParametersToExpression(insightEdgeImplementor.getJoinLeft().getDynamicParams()));
        final Expression rightDynamicParams = list.append("rightDynamicParams", dynamicParametersToExpression(insightEdgeImplementor.getJoinRight().getDynamicParams()));
        final Expression leftWhereClause = list.append("leftWhereClause", Expressions.constant(insightEdgeImplementor.getJoinLeft().getWhereClause()));
        // A null where-items tree becomes a null constant in the generated code (see
        // simpleRexNodeToExpression).
        final Expression leftWhereItems = list.append("leftWhereItems", simpleRexNodeToExpression(insightEdgeImplementor.getJoinLeft().getWhereItems()));
        final Expression rightWhereClause = list.append("rightWhereClause", Expressions.constant(insightEdgeImplementor.getJoinRight().getWhereClause()));
        final Expression rightWhereItems = list.append("rightWhereItems", simpleRexNodeToExpression(insightEdgeImplementor.getJoinRight().getWhereItems()));
        final Expression leftProjectionFields = list.append("leftProjectionFields", constantArrayList(insightEdgeImplementor.getJoinLeft().getProjectionFields(), String.class));
        final Expression rightProjectionFields = list.append("rightProjectionFields", constantArrayList(insightEdgeImplementor.getJoinRight().getProjectionFields(), String.class));
        // Pairs each left join field name with the Java class at the same position of the output
        // row, starting at column 0.
        final Expression leftFields = list.append("leftFields", constantArrayList(Pair.zip(insightEdgeImplementor.getJoinLeftFields(), new AbstractList<Class>() {
            @Override
            public Class get(int index) {
                return physType.fieldClass(index);
            }

            @Override
            public int size() {
                return insightEdgeImplementor.getJoinLeftFields().size();
            }
        }), Pair.class));
        final Expression rightFields = list.append("rightFields", constantArrayList(Pair.zip(insightEdgeImplementor.getJoinRightFields(), new AbstractList<Class>() {
            @Override
            public Class get(int index) {
                // In the joined row the right side's columns come after the left side's, so the
                // class index is offset by the left field count; for example, with 3 left fields,
                // right field 0 takes the class of output column 3.
                return physType.fieldClass(insightEdgeImplementor.getJoinLeftFields().size() + index);
            }

            @Override
            public int size() {
                return insightEdgeImplementor.getJoinRightFields().size();
            }
        }), Pair.class));
        final Expression joinCondition = list.append("joinCondition",
                joinNodeToExpression(insightEdgeImplementor.getJoinCondition()));
        // The arguments are positional, so their order must match the parameter order of the
        // INSIGHTEDGE_QUERYABLE_FIND_JOIN method; the root expression comes first.
        final Expression enumerable = list.append("enumerable", Expressions.call(
                table, InsightEdgeMethod.INSIGHTEDGE_QUERYABLE_FIND_JOIN.method,
                implementor.getRootExpression(),
                joinType,
                rightTypeName,
                rightRoutingField,
                leftWhereClause,
                leftWhereItems,
                rightWhereClause,
                rightWhereItems,
                leftDynamicParams,
                rightDynamicParams,
                leftProjectionFields,
                rightProjectionFields,
                leftFields,
                rightFields,
                joinCondition));
        // The block's value is the enumerable returned by the call, and implementor.result ties
        // that block to physType so callers know the row layout.
        list.add(Expressions.return_(null, enumerable));
        return implementor.result(physType, list.toBlock());
    }

    /**
     * Handles the non-join case: the same pattern as findJoin, but for one table, and with
     * limit/offset, ordering, aggregation and grouping added.
     */
    private Result find(EnumerableRelImplementor implementor, Prefer pref, InsightEdgeRel.Implementor insightEdgeImplementor) {
        final BlockBuilder list = new BlockBuilder();
        final PhysType physType = PhysTypeImpl.of(implementor.getTypeFactory(), rowType, pref.prefer(JavaRowFormat.ARRAY));
        // Pairs each column name from insightEdgeFieldNames(rowType) with the class of the same
        // output column; the class list is as long as the row type's field count.
        final Expression fields = list.append("fields", constantArrayList(Pair.zip(InsightEdgeRules.insightEdgeFieldNames(rowType), new AbstractList<Class>() {
            @Override
            public Class get(int index) {
                return physType.fieldClass(index);
            }

            @Override
            public int size() {
                return rowType.getFieldCount();
            }
        }), Pair.class));
        final Expression projectionFields = list.append("projectionFields", constantArrayList(insightEdgeImplementor.getProjectionFields(), String.class));
        final Expression table = list.append("table", insightEdgeImplementor.getTable().getExpression(InsightEdgeQueryable.class));
        final Expression whereClause = list.append("whereClause", Expressions.constant(insightEdgeImplementor.getWhereClause()));
        final Expression whereItems = list.append("whereItems", simpleRexNodeToExpression(insightEdgeImplementor.getWhereItems()));
        // The limit/offset clause is embedded as a single constant, just like the where clause.
        final Expression limitOffset = list.append("limitOffset", Expressions.constant(insightEdgeImplementor.getLimitOffsetClause()));
        final Expression dynamicParams = list.append("dynamicParams", dynamicParametersToExpression(insightEdgeImplementor.getDynamicParams()));
        final Expression order = list.append("order", constantArrayList(insightEdgeImplementor.getOrder(), String.class));
        final Expression aggregationFunctions = list.append("aggregationFunctions", aggregationFunctionsToExpression(insightEdgeImplementor.getAggregationFunctions()));
        final Expression aggregationCallNames = list.append("aggregationCallNames", constantArrayList(insightEdgeImplementor.getAggregationCallNames(), String.class));
        final Expression groups = list.append("groups", constantArrayList(insightEdgeImplementor.getGroups(), String.class));
        // Parameter order must match INSIGHTEDGE_QUERYABLE_FIND exactly; note that
        // aggregationCallNames is passed before aggregationFunctions, which is the reverse of the
        // order in which they were built.
        final Expression enumerable = list.append("enumerable", Expressions.call(
                table, InsightEdgeMethod.INSIGHTEDGE_QUERYABLE_FIND.method,
                implementor.getRootExpression(),
                fields, // Table columns
                projectionFields, // Projections
                whereClause,
                whereItems,
                limitOffset,
                dynamicParams,
                order,
                aggregationCallNames,
                aggregationFunctions,
                groups));
        list.add(Expressions.return_(null, enumerable));
        return implementor.result(physType, list.toBlock());
    }

    /**
     * Produces the generated-code form of Arrays.asList(new clazz[]{c0, c1, ...}), with one
     * element per value, each wrapped by constantList; an empty list gives an empty array.
     */
    private static <T> MethodCallExpression constantArrayList(List<T> values, Class clazz) {
        return Expressions.call(BuiltInMethod.ARRAYS_AS_LIST.method,
                Expressions.newArrayInit(clazz, constantList(values)));
    }

    /**
     * Lists.transform returns a lazy view, so each value is wrapped in Expressions.constant only
     * when newArrayInit reads it.
     */
    private static <T> List<Expression> constantList(List<T> values) {
        return Lists.transform(values,
                new Function<T, Expression>() {
                    @Override
                    public Expression apply(T value) {
                        return Expressions.constant(value);
                    }
                });
    }

    /**
     * Each parameter becomes a generated new DynamicParam(name, fieldName, type) call, found
     * through the (String, String, Class) constructor; the resulting expressions are then gathered
     * into one Arrays.asList of DynamicParam.
     */
    private Expression dynamicParametersToExpression(List<DynamicParam> dynamicParams) {
        final Constructor dynamicParamConstructor =
                Types.lookupConstructor(DynamicParam.class, new Class[]{String.class, String.class, Class.class});
        final List<Expression> expressions = new ArrayList<Expression>(dynamicParams.size());

        for (DynamicParam param : dynamicParams) {
            final Expression dynamicParamExpression = Expressions.new_(dynamicParamConstructor,
                    Expressions.constant(param.getName()),
                    Expressions.constant(param.getFieldName()),
                    Expressions.constant(param.getType()));
            expressions.add(dynamicParamExpression);
        }
        return constantArrayList(expressions, DynamicParam.class);
    }

    private Expression simpleRexNodeToExpression(SimpleRexNode simpleRexNode) {
        // A missing tree is passed as a null constant, so the generated call gets null rather than
        // an empty node.
        if (simpleRexNode == null)
            return Expressions.constant(null);

        final Constructor simpleRexNodeConstructor =
                Types.lookupConstructor(SimpleRexNode.class,
                        new Class[]{SqlKind.class, String.class, List.class});
        // Rebuilds the node through its (SqlKind, String, List) constructor, with the operands
        // converted recursively.
        return Expressions.new_(simpleRexNodeConstructor,
                Expressions.constant(simpleRexNode.getSqlKind()),
                Expressions.constant(simpleRexNode.getValue()),
                simpleRexNodeOperandsListToExpression(simpleRexNode.getOperands()));
    }

    private Expression simpleRexNodeOperandsListToExpression(List<SimpleRexNode> simpleRexNodeList) {
        // Null and empty operand lists both become a null constant, so a leaf rebuilt at run time
        // has null operands instead of an empty list.
        if (simpleRexNodeList == null || simpleRexNodeList.isEmpty())
            return Expressions.constant(null);

        final List<Expression> list = new ArrayList<Expression>();
        // Recurses into each child through simpleRexNodeToExpression, which in turn calls back
        // here for that child's own operands, so the whole tree is rebuilt depth-first.
        simpleRexNodeList.forEach(node -> list.add(simpleRexNodeToExpression(node)));
        return constantArrayList(list, SimpleRexNode.class);
    }

    /**
     * @param aggregations List that contains pair - where left value represent the aggregation function name
     *                     and the right value represent the list of params.
     * @return Expression that contains list of pairs
     */
    private Expression aggregationFunctionsToExpression(List<Pair<String, List<String>>> aggregations) {
        // Only the pair's value is turned into an expression; the key stays a plain String.
        final List<Pair<String, Expression>> list = new ArrayList<>();

        for (Pair<String, List<String>> entry : aggregations) {
            // Key of Pair will be the aggregation function name
            // Value of Pair will be an expression of the params list
            final Expression valueExpr = constantArrayList(entry.getValue(), String.class);
            list.add(Pair.of(entry.getKey(), valueExpr));
        }

        // Each pair becomes a Pair constant whose value is already an expression, the list of
        // parameter names.
        return constantArrayList(list, Pair.class);
    }

    /**
     * The visitor keeps its result in a field, so getExpression is read only after accept has
     * dispatched to the matching visit method.
     */
    private Expression joinNodeToExpression(JoinNode joinNode) {
        final JoinNodeExpressionBuilder expressionBuilder = new JoinNodeExpressionBuilder();
        joinNode.accept(expressionBuilder);
        return expressionBuilder.getExpression();
    }

    /**
     * Each visit overwrites the single expression field, so one builder holds the result for
     * exactly one node; compound nodes therefore use fresh builders for their two children.
     */
    private static class JoinNodeExpressionBuilder implements JoinNodeVisitor {
        /**
         * The constructors are looked up once, when the class is initialised, and reused for every
         * condition; AND and OR take two JoinNode children, while the comparison nodes take two
         * field-name strings.
         */
        private final static Constructor AND_CONSTRUCTOR = Types.lookupConstructor(JoinAndNode.class, new Class[]{JoinNode.class, JoinNode.class});
        private final static Constructor OR_CONSTRUCTOR = Types.lookupConstructor(JoinOrNode.class, new Class[]{JoinNode.class, JoinNode.class});
        private final static Constructor EQ_CONSTRUCTOR = Types.lookupConstructor(JoinEqNode.class, new Class[]{String.class, String.class});
        private final static Constructor GT_CONSTRUCTOR = Types.lookupConstructor(JoinGtNode.class, new Class[]{String.class, String.class});
        private final static Constructor GT_EQ_CONSTRUCTOR = Types.lookupConstructor(JoinGtEqNode.class, new Class[]{String.class, String.class});
        private final static Constructor LESS_CONSTRUCTOR = Types.lookupConstructor(JoinLessNode.class, new Class[]{String.class, String.class});
        private final static Constructor LESS_EQ_CONSTRUCTOR = Types.lookupConstructor(JoinLessEqNode.class, new Class[]{String.class, String.class});
        private Expression expression;

        public Expression getExpression() {
            return expression;
        }

        @Override
        public void visit(JoinEqNode eq) {
            expression = createBinaryExpression(eq, EQ_CONSTRUCTOR);
        }

        @Override
        public void visit(JoinOrNode or) {
            // Separate visitors are needed because a shared one would keep only the last child's
            // expression. For example, (a=b) OR (c<d) yields new JoinOrNode(new
            // JoinEqNode("a","b"), new JoinLessNode("c","d")).
            final JoinNodeExpressionBuilder leftVisitor = new JoinNodeExpressionBuilder();
            final JoinNodeExpressionBuilder rightVisitor = new JoinNodeExpressionBuilder();
            or.left().accept(leftVisitor);
            or.right().accept(rightVisitor);
            Expression leftExpr = leftVisitor.getExpression();
            Expression rightExpr = rightVisitor.getExpression();
            expression = Expressions.new_(OR_CONSTRUCTOR, leftExpr, rightExpr);
        }

        @Override
        public void visit(JoinAndNode and) {
            // The same recursion as for OR, building nested JoinAndNode constructions to any
            // depth.
            final JoinNodeExpressionBuilder leftVisitor = new JoinNodeExpressionBuilder();
            final JoinNodeExpressionBuilder rightVisitor = new JoinNodeExpressionBuilder();
            and.left().accept(leftVisitor);
            and.right().accept(rightVisitor);
            Expression leftExpr = leftVisitor.getExpression();
            Expression rightExpr = rightVisitor.getExpression();
            expression = Expressions.new_(AND_CONSTRUCTOR, leftExpr, rightExpr);
        }

        @Override
        public void visit(JoinGtNode gt) {
            expression = createBinaryExpression(gt, GT_CONSTRUCTOR);
        }

        @Override
        public void visit(JoinGtEqNode gtEq) {
            expression = createBinaryExpression(gtEq, GT_EQ_CONSTRUCTOR);

        }

        @Override
        public void visit(JoinLessNode less) {
            expression = createBinaryExpression(less, LESS_CONSTRUCTOR);

        }

        @Override
        public void visit(JoinLessEqNode lessEq) {
            expression = createBinaryExpression(lessEq, LESS_EQ_CONSTRUCTOR);
        }

        /**
         * Comparison leaves carry only the two field names, which are embedded as string constants
         * in the constructor call.
         */
        private NewExpression createBinaryExpression(JoinBinaryNode node, Constructor constructor) {
            return Expressions.new_(constructor,
                    Expressions.constant(node.leftField()),
                    Expressions.constant(node.rightField()));
        }
    }
}
