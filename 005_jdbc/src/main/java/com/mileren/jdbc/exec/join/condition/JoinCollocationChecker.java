/*
 * Decides whether a join condition joins on the two given routing fields using only equalities
 * combined with AND. isCollocatedJoin first rejects any tree containing OR or an ordering
 * comparison, using JoinEqualityConjunctionChecker. It then walks the tree with FieldFinder, which
 * sets found when some comparison pairs the left routing field with the right one. The order
 * matters, because FieldFinder throws on an OR node.
 */
package com.mileren.jdbc.exec.join.condition;

/**
 * Check if tables are collocated by checking that the join condition contains equality between
 * routing fields.
 *
 */
public class JoinCollocationChecker {

    public static class FieldFinder implements JoinNodeVisitor {
        private String leftField;
        private String rightField;
        private boolean found = false;

        public FieldFinder(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
        }


        @Override
        public void visit(JoinEqNode eq) {
            searchBinaryFields(eq);
        }

        @Override
        public void visit(JoinGtNode gt) {
            searchBinaryFields(gt);
        }

        @Override
        public void visit(JoinGtEqNode gtEq) {
            searchBinaryFields(gtEq);
        }

        @Override
        public void visit(JoinLessNode less) {
            searchBinaryFields(less);
        }

        @Override
        public void visit(JoinLessEqNode lessEq) {
            searchBinaryFields(lessEq);
        }

        private void searchBinaryFields(JoinBinaryNode node) {
            // Names compare case-insensitively, but the pair must be in left/right order: a node
            // with the fields reversed does not count.
            if (node.leftField().equalsIgnoreCase(leftField) && node.rightField().equalsIgnoreCase(rightField)) {
                this.found = true;
            }
        }

        @Override
        public void visit(JoinOrNode or) {
            // isCollocatedJoin never reaches this, because the equality check rejects OR trees
            // before the search starts.
            throw new IllegalStateException("OR node is not expected");
        }

        @Override
        public void visit(JoinAndNode and) {
            and.left().accept(this);
            // Once a match is found the right subtree is skipped; the result would be the same if
            // it were visited.
            if (!found) {
                and.right().accept(this);
            }
        }
    }

    public static boolean isCollocatedJoin(JoinNode joinCondition, String leftRoutingField, String rightRoutingField) {
            // Check the query has equality conjunction only
        if (!JoinEqualityConjunctionChecker.isEqualityConjunction(joinCondition)){
            return false;
        }


        // Check is joined on routing fields
        FieldFinder routingFinder = new FieldFinder(leftRoutingField, rightRoutingField);
        joinCondition.accept(routingFinder);
        return routingFinder.found;
    }
}
