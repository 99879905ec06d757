/*
 * Holds the two operands of a logical OR. Each visitor decides whether to visit both; the matcher
 * skips the right one after the left matches.
 */
package com.mileren.jdbc.exec.join.condition;

public class JoinOrNode implements JoinNode{
    private JoinNode left;
    private JoinNode right;

    public JoinOrNode(JoinNode left, JoinNode right) {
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
