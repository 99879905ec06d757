/*
 * Equality between a left-table field and a right-table field, dispatched to visit(JoinEqNode).
 */
package com.mileren.jdbc.exec.join.condition;

public class JoinEqNode extends JoinBinaryNode{

    public JoinEqNode(String leftField, String rightField) {
        super(leftField, rightField);
    }

    public void accept(JoinNodeVisitor visitor){
        visitor.visit(this);
    }

}
