/*
 * Holds the two operands of a logical AND in a join condition tree; each visitor reaches them
 * through left() and right() and chooses its own evaluation order.
 */
package com.mileren.jdbc.exec.join.condition;

public class JoinAndNode implements JoinNode{
    private JoinNode left;
    private JoinNode right;

    public JoinAndNode(JoinNode left, JoinNode right) {
        this.left = left;
        this.right = right;
    }

    public JoinNode left() {
        return left;
    }

    public JoinNode right() {
        return right;
    }

    @Override
    public void accept(JoinNodeVisitor visitor) {
        visitor.visit(this);
    }
}
