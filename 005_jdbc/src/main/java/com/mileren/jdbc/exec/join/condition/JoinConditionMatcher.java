/*
 * Evaluates a join condition for one pair of rows: the left row is read by path from an aggregator
 * context, the right row by property from a SpaceDocument. eval visits the tree with a Matcher
 * whose matches flag holds the result. AND and OR evaluate each child with a new Matcher and
 * short-circuit, so the second child is visited only when it can change the outcome.
 */
package com.mileren.jdbc.exec.join.condition;

import com.mileren.document.SpaceDocument;
import com.mileren.query.aggregators.SpaceEntriesAggregatorContext;

import java.util.Objects;

/**
 * Check if entries from two tables match join condition
 *
 */
public class JoinConditionMatcher {

    private static class Matcher implements JoinNodeVisitor{
        SpaceEntriesAggregatorContext left;
        SpaceDocument right;
        boolean matches;

        Matcher(SpaceEntriesAggregatorContext left, SpaceDocument right){
            this.left = left;
            this.right = right;
        }
        @Override
        public void visit(JoinEqNode eq) {
            // Two null values match here. The ordering comparisons below instead call compareTo on
            // the right value, so a null right value there raises NullPointerException.
            matches = Objects.equals(getLeftVal(eq), getRightVal(eq));
        }

        @Override
        public void visit(JoinGtNode gt) {
            // compareTo is called on the right value with the left as argument, so the sign is
            // reversed: GT matches when left > right. For left 5 and right 3, 3.compareTo(5) < 0,
            // so it matches.
            matches = getRightVal(gt).compareTo(getLeftVal(gt)) < 0;
        }

        @Override
        public void visit(JoinGtEqNode gtEq) {
            matches = getRightVal(gtEq).compareTo(getLeftVal(gtEq)) <= 0;
        }

        @Override
        public void visit(JoinLessNode less) {
            matches = getRightVal(less).compareTo(getLeftVal(less)) > 0;
        }

        @Override
        public void visit(JoinLessEqNode lessEq) {
            matches = getRightVal(lessEq).compareTo(getLeftVal(lessEq)) >= 0;
        }

        private Comparable getRightVal(JoinBinaryNode node){
            return (Comparable) right.getProperty(node.rightField());
        }

        private Object getLeftVal(JoinBinaryNode node){
            return left.getPathValue(node.leftField());
        }

        @Override
        public void visit(JoinOrNode or) {
            // A fresh Matcher per child keeps the child's result separate from this node's flag;
            // the right child is visited only when the left one fails.
            Matcher leftMatcher = new Matcher(left,right);
            or.left().accept(leftMatcher);
            if (leftMatcher.matches){
                matches = true;
            } else {
                Matcher rightMatcher = new Matcher(left,right);
                or.right().accept(rightMatcher);
                matches = rightMatcher.matches;
            }
        }

        @Override
        public void visit(JoinAndNode and) {
            // The right child is checked only after the left one matches; otherwise the result is
            // false without visiting it.
            Matcher leftMatcher = new Matcher(left,right);
            and.left().accept(leftMatcher);
            if (leftMatcher.matches){
                Matcher rightMatcher = new Matcher(left,right);
                and.right().accept(rightMatcher);
                matches = rightMatcher.matches;
            } else {
                matches = false;
            }
        }
    }

    public static boolean eval(SpaceEntriesAggregatorContext left, SpaceDocument right, JoinNode condition){
        Matcher matcher = new Matcher(left, right);
        condition.accept(matcher);
        return matcher.matches;
    }
}
