/*
 * Serializable arguments that travel with the join task to each partition. JoinArgs holds the join
 * type, the traits of the condition and the condition tree, and each Relation describes one side
 * as a type name, where clause, bind parameters, returned fields and an optional row count. The
 * task runs the where clause of each side against the space, returns the listed fields, and
 * compares the row counts to choose the side it goes through in an inner join.
 */
package com.mileren.jdbc.exec.join;

import com.mileren.jdbc.exec.join.condition.JoinNode;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.calcite.sql.JoinType;

/**
 * What the join task needs to join two types inside the space.
 */
public class JoinArgs implements Serializable {
    private final JoinType joinType;
    /**
     * EQUALITY_CONJUNCTION here lets the task match rows through a map from key values instead of
     * testing every pair.
     */
    private final Set<JoinTrait> joinTraits;
    private final Relation left;
    private final Relation right;
    /**
     * Written with the left side as the first side; the task flips it when it goes through the
     * right side first.
     */
    private final JoinNode joinCondition;

    public JoinArgs(JoinType joinType, Set<JoinTrait> joinTraits, Relation left, Relation right, JoinNode joinCondition) {
        this.joinType = joinType;
        this.joinTraits = joinTraits;
        this.left = left;
        this.right = right;
        this.joinCondition = joinCondition;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public Set<JoinTrait> getJoinTraits() {
        return joinTraits;
    }

    public Relation getLeft() {
        return left;
    }

    public Relation getRight() {
        return right;
    }

    public JoinNode getJoinCondition() {
        return joinCondition;
    }

    @Override
    public String toString() {
        // For example "INNER JOIN A[...] AND B[...] ON ... [EQUALITY_CONJUNCTION]", used for
        // logging and messages.
        return joinType + " JOIN " + left + " AND " + right + " ON " + joinCondition + " " + joinTraits;
    }

    /**
     * One side of the join: its type, filter and parameters, the fields it returns, and its row
     * count when one was counted.
     */
    public static class Relation implements Serializable {
        private final String typeName;
        private final String whereClause;
        /**
         * Values bound, in order, to the placeholders of the where clause.
         */
        private final List<Object> dynamicParams;
        private final List<String> fields;
        /**
         * Boxed so that a side whose rows were not counted can hold null.
         */
        private final Long rowCount;

        public Relation(String typeName, String whereClause, List<Object> dynamicParams, List<String> projectionFields,
                        List<String> fields, Long rowCount) {
            this.typeName = typeName;
            this.whereClause = whereClause;
            this.dynamicParams = dynamicParams;
            this.fields = fields;
            this.rowCount = rowCount;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getWhereClause() {
            return whereClause;
        }

        public List<Object> getDynamicParams() {
            return dynamicParams;
        }

        public List<String> getFields() {
            return fields;
        }

        public Long getRowCount() {
            return rowCount;
        }

        @Override
        public String toString() {
            // Shows the side as type, filter, parameters, returned fields and row count, for
            // example "T[a = ? [5] -> [a, b], rows=10]".
            return typeName + "[" + whereClause + " " + dynamicParams + " -> " + fields + ", rows=" + rowCount + "]";
        }
    }
}
