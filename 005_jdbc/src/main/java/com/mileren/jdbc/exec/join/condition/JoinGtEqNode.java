/*
 * Greater-or-equal comparison of a left-table field with a right-table field, dispatched to
 * visit(JoinGtEqNode).
 */
package com.mileren.jdbc.exec.join.condition;

public class JoinGtEqNode extends JoinBinaryNode{
    public JoinGtEqNode(String leftField, String rightField) {
        super(leftField, rightField);
    }
    @Override
    public void accept(JoinNodeVisitor visitor) {
        visitor.visit(this);
    }
}
