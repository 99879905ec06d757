/*
 * Tests whether a join condition consists only of equalities combined with AND.
 * isEqualityConjunction walks the tree with a Visitor whose flag starts true and is cleared by any
 * OR or ordering comparison. AND recurses into both of its children.
 */
package com.mileren.jdbc.exec.join.condition;

public class JoinEqualityConjunctionChecker {
    private static class Visitor implements JoinNodeVisitor{
        /**
         * Never set back to true, so one offending node anywhere in the tree decides the result.
         */
        boolean isEqualityConjunction = true;

        @Override
        public void visit(JoinEqNode eq) {
        }

        @Override
        public void visit(JoinOrNode or) {
            // The OR's subtrees are not entered, since the answer is already false.
            isEqualityConjunction = false;
        }

        @Override
        public void visit(JoinAndNode and) {
            and.left().accept(this);
            and.right().accept(this);
        }

        @Override
        public void visit(JoinGtNode gt) {
            isEqualityConjunction = false;
        }

        @Override
        public void visit(JoinGtEqNode gtEq) {
            isEqualityConjunction = false;
        }

        @Override
        public void visit(JoinLessNode less) {
            isEqualityConjunction = false;
        }

        @Override
        public void visit(JoinLessEqNode lessEq) {
            isEqualityConjunction = false;
        }
    }

    public static boolean isEqualityConjunction(JoinNode joinCondition){
        Visitor visitor = new Visitor();
        joinCondition.accept(visitor);
        return visitor.isEqualityConjunction;
    }
}
