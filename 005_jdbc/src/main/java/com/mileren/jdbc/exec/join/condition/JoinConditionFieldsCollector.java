/*
 * Lists the field names used on one side of a join condition, in left-to-right tree order.
 * collectFields runs a fresh Visitor over the tree. AND and OR both recurse into both children,
 * and each comparison node adds its left or right field depending on collectLeft.
 */
package com.mileren.jdbc.exec.join.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * Collect fields from join condition
 *
 */
public class JoinConditionFieldsCollector {

    public static class Visitor implements JoinNodeVisitor {
        private List<String> fields = new ArrayList<>();
        private boolean collectLeft;
        public Visitor(boolean collectLeft) {
            this.collectLeft = collectLeft;
        }


        @Override
        public void visit(JoinEqNode eq) {
           collectBinaryOperationFields(eq);
        }

        @Override
        public void visit(JoinGtNode gt) {
            collectBinaryOperationFields(gt);
        }

        @Override
        public void visit(JoinGtEqNode gtEq) {
            collectBinaryOperationFields(gtEq);
        }

        @Override
        public void visit(JoinLessNode less) {
            collectBinaryOperationFields(less);
        }

        @Override
        public void visit(JoinLessEqNode lessEq) {
            collectBinaryOperationFields(lessEq);
        }
        /**
         * Duplicates are kept: for a.x = b.y AND a.x > b.z with collectLeft true, the list is [x,
         * x].
         */
        private void collectBinaryOperationFields(JoinBinaryNode node){
            if (collectLeft) {
                fields.add(node.leftField());
            } else {
                fields.add(node.rightField());
            }
        }

        @Override
        public void visit(JoinOrNode or) {
            or.left().accept(this);
            or.right().accept(this);
        }

        @Override
        public void visit(JoinAndNode and) {
            and.left().accept(this);
            and.right().accept(this);
        }
    }

    /**
     * Each call builds a new Visitor, so fields never carry over from an earlier call.
     */
    public static List<String> collectFields(JoinNode joinCondition, boolean collectLeft){
        Visitor visitor = new Visitor(collectLeft);
        joinCondition.accept(visitor);
        return visitor.fields;
    }
}
