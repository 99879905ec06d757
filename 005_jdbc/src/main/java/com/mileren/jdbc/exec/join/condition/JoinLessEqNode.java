/*
 * Less-or-equal comparison of a left-table field with a right-table field, dispatched to
 * visit(JoinLessEqNode).
 */
package com.mileren.jdbc.exec.join.condition;

public class JoinLessEqNode extends JoinBinaryNode {
    public JoinLessEqNode(String leftField, String rightField) {
        super(leftField, rightField);
    }

    @Override
    public void accept(JoinNodeVisitor visitor) {
        visitor.visit(this);
    }
}
