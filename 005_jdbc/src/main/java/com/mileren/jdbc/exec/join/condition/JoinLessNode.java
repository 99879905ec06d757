/*
 * Less-than comparison of a left-table field with a right-table field, dispatched to
 * visit(JoinLessNode).
 */
package com.mileren.jdbc.exec.join.condition;

public class JoinLessNode extends JoinBinaryNode{
    public JoinLessNode(String leftField, String rightField) {
        super(leftField, rightField);
    }

    @Override
    public void accept(JoinNodeVisitor visitor) {
        visitor.visit(this);
    }
}
