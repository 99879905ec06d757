/*
 * Greater-than comparison of a left-table field with a right-table field, dispatched to
 * visit(JoinGtNode).
 */
package com.mileren.jdbc.exec.join.condition;

public class JoinGtNode extends JoinBinaryNode {
    public JoinGtNode(String leftField, String rightField) {
        super(leftField, rightField);
    }

    @Override
    public void accept(JoinNodeVisitor visitor) {
        visitor.visit(this);
    }
}
