/*
 * Builds a new join condition with the two tables' roles swapped. flip visits the tree with a
 * Flipper that stores the rebuilt node in flippedNode. AND and OR keep their type and are rebuilt
 * from children flipped by separate Flippers. Every node is newly created, so the input tree is
 * left as it was.
 */
package com.mileren.jdbc.exec.join.condition;

/**
 * Swap sides of all join conditions except OR and AND
 *
 */
public class JoinConditionSidesFlipper {

    private static class Flipper implements JoinNodeVisitor{
        JoinNode flippedNode;

        @Override
        public void visit(JoinEqNode eq) {
            flipBinaryFields(eq);
        }

        @Override
        public void visit(JoinGtNode gt) {
            // Swapping the fields also reverses the operator: a.x > b.y becomes b.y < a.x. So GT
            // becomes LESS and GTEQ becomes LESSEQ, and the reverse.
            flippedNode = new JoinLessNode(gt.rightField(), gt.leftField());
        }

        @Override
        public void visit(JoinGtEqNode gtEq) {
            flippedNode = new JoinLessEqNode(gtEq.rightField(), gtEq.leftField());
        }

        @Override
        public void visit(JoinLessNode less) {
            flippedNode = new JoinGtNode(less.rightField(), less.leftField());
        }

        @Override
        public void visit(JoinLessEqNode lessEq) {
            flippedNode = new JoinGtEqNode(lessEq.rightField(), lessEq.leftField());
        }
        /**
         * Equality is symmetric, so only the field order changes.
         */
        private void flipBinaryFields(JoinBinaryNode node){
            flippedNode = new JoinEqNode(node.rightField(), node.leftField());
        }

        @Override
        public void visit(JoinOrNode or) {
            // Separate Flippers keep each child's result apart until both are combined into the
            // new node.
            Flipper leftFlipper = new Flipper();
            Flipper rightFlipper = new Flipper();
            or.left().accept(leftFlipper);
            or.right().accept(rightFlipper);

            flippedNode = new JoinOrNode(leftFlipper.flippedNode, rightFlipper.flippedNode);
        }

        @Override
        public void visit(JoinAndNode and) {
            Flipper leftFlipper = new Flipper();
            Flipper rightFlipper = new Flipper();
            and.left().accept(leftFlipper);
            and.right().accept(rightFlipper);

            flippedNode = new JoinAndNode(leftFlipper.flippedNode, rightFlipper.flippedNode);
        }
    }
    public static JoinNode flip(JoinNode joinNode){
        Flipper flipper = new Flipper();
        joinNode.accept(flipper);
        return  flipper.flippedNode;
    }
}
