/*
 * Each node in the InsightEdge convention describes its part of the query by writing into an
 * Implementor. Single-input nodes pass the same Implementor down through visitChild, so scan,
 * projection and similar settings collect in one object. A join instead creates child Implementors
 * for its left and right inputs. The result is a tree of Implementors that follows the join
 * structure, and isJoin tells the two shapes apart.
 */
package com.mileren.jdbc.rel;

import com.mileren.jdbc.InsightEdgeTable;
import com.mileren.jdbc.exec.join.condition.JoinNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.util.Pair;

/**
 * Relational expression that uses the InsightEdge calling convention.
 */
public interface InsightEdgeRel extends RelNode {
    /**
     * A calling-convention trait named "InsightEdge" and tied to this interface; nodes carrying it
     * are expected to implement InsightEdgeRel.
     */
    Convention CONVENTION = new Convention.Impl("InsightEdge", InsightEdgeRel.class);

    /**
     * Writes this node's contribution into the given Implementor, and recurses into inputs through
     * visitChild, visitLeftJoin or visitRightJoin where the node has any.
     */
    void implement(Implementor implementor);

    /**
     * Collects the parts of the query (table, projections, where, order, aggregations, join)
     * while visiting the relational expressions.
     */
    class Implementor {
        // join
        private String joinType;
        /**
         * These stay null until visitLeftJoin or visitRightJoin creates them on first use.
         */
        private Implementor joinLeft;
        private Implementor joinRight;
        private JoinNode joinCondition;
        private List<String> joinLeftFields;
        private List<String> joinRightFields;
        // table scan
        private RelOptTable table;

        /**
         * Set by the table scan at the bottom of a single-input chain.
         */
        private InsightEdgeTable insightEdgeTable;
        /**
         * This list is final and only ever appended to, so several projection nodes in one chain
         * add to it in visit order.
         */
        private final List<String> projectionFields = new ArrayList<>();

        /**
         * Starts as an empty string, not null. Despite their names, the add methods replace the
         * stored value, and they ignore null so a null never clears a value already set.
         */
        private String whereClause = "";
        private SimpleRexNode whereItems;
        /**
         * Stays null until a non-null value is given to addLimitOffsetClause.
         */
        private String limitOffsetClause;
        private List<DynamicParam> dynamicParams = new ArrayList<>();
        private List<String> order = new ArrayList<>();
        /**
         * These two lists run in parallel: addAggregation appends to both, so index i in each
         * describes the same aggregate, one holding (type name, args) and the other the call name.
         */
        private List<Pair<String, List<String>>> aggregationFunctions = new ArrayList<>();
        private List<String> aggregationCallNames = new ArrayList<>();
        private List<String> groups = new ArrayList<>();

        /**
         * Becomes true only once visitLeftJoin has run, since a right-side visit alone does not
         * set joinLeft.
         */
        public boolean isJoin() {
            return joinLeft != null;
        }

        public void addProjectionFields(List<String> projectionFields) {
            if (projectionFields != null) {
                this.projectionFields.addAll(projectionFields);
            }
        }

        public void addWhereClause(String whereClause) {
            if (whereClause != null) {
                this.whereClause = whereClause;
            }
        }

        public SimpleRexNode getWhereItems() {
            return whereItems;
        }

        public void addWhereItems(SimpleRexNode whereItems) {
            if (whereItems != null) {
                this.whereItems = whereItems;
            }
        }

        public void addLimitOffsetClause(String limitOffsetClause) {
            if (limitOffsetClause != null) {
                this.limitOffsetClause = limitOffsetClause;
            }
        }

        /**
         * Unlike the other add methods there is no null check, so a null argument throws from
         * addAll.
         */
        public void addFieldOrder(List<String> fieldOrder) {
            order.addAll(fieldOrder);
        }

        public void addAggregation(String aggCallName, String aggTypeName, List<String> args) {
            aggregationFunctions.add(new Pair<>(aggTypeName, args));
            aggregationCallNames.add(aggCallName);
        }

        public void addGroup(String group) {
            groups.add(group);
        }

        /**
         * Only single-input nodes should call this (ordinal 0, checked only when assertions are
         * on). The input must be an InsightEdgeRel or the cast throws.
         */
        public void visitChild(int ordinal, RelNode input) {
            assert ordinal == 0;
            ((InsightEdgeRel) input).implement(this);
        }

        /**
         * If a left Implementor already exists it is reused, so a second call adds to it instead
         * of starting fresh.
         */
        public void visitLeftJoin(RelNode input) {
            if (joinLeft == null) {
                joinLeft = new Implementor();
            }
            ((InsightEdgeRel) input).implement(joinLeft);
        }

        public void visitRightJoin(RelNode input) {
            if (joinRight == null) {
                joinRight = new Implementor();
            }
            ((InsightEdgeRel) input).implement(joinRight);
        }

        public List<DynamicParam> getDynamicParams() {
            return dynamicParams;
        }

        /**
         * Replaces the list itself. The getters here return the live lists, so changes a caller
         * makes to them change the Implementor.
         */
        public void setDynamicParams(List<DynamicParam> dynamicParams) {
            this.dynamicParams = dynamicParams;
        }

        public List<String> getProjectionFields() {
            return projectionFields;
        }

        public String getWhereClause() {
            return whereClause;
        }

        public String getLimitOffsetClause() {
            return limitOffsetClause;
        }

        public List<String> getOrder() {
            return order;
        }

        public List<Pair<String, List<String>>> getAggregationFunctions() {
            return aggregationFunctions;
        }

        public List<String> getAggregationCallNames() {
            return aggregationCallNames;
        }

        public List<String> getGroups() {
            return groups;
        }

        public RelOptTable getTable() {
            return table;
        }

        public InsightEdgeTable getInsightEdgeTable() {
            return insightEdgeTable;
        }

        public void setTable(RelOptTable table) {
            this.table = table;
        }

        public void setInsightEdgeTable(InsightEdgeTable insightEdgeTable) {
            this.insightEdgeTable = insightEdgeTable;
        }

        public Implementor getJoinLeft() {
            return joinLeft;
        }

        public Implementor getJoinRight() {
            return joinRight;
        }

        public JoinNode getJoinCondition() {
            return joinCondition;
        }

        public void setJoinCondition(JoinNode joinCondition) {
            this.joinCondition = joinCondition;
        }

        public String getJoinType() {
            return joinType;
        }

        public void setJoinType(String joinType) {
            this.joinType = joinType;
        }

        public List<String> getJoinLeftFields() {
            return joinLeftFields;
        }

        public void setJoinLeftFields(List<String> joinLeftFields) {
            this.joinLeftFields = joinLeftFields;
        }

        public List<String> getJoinRightFields() {
            return joinRightFields;
        }

        public void setJoinRightFields(List<String> joinRightFields) {
            this.joinRightFields = joinRightFields;
        }
    }
}
