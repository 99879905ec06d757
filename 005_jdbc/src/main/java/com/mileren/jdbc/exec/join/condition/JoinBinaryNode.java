/*
 * Base for comparison nodes: keeps the left-table and right-table field names, and leaves accept
 * to each subclass so it dispatches to its own visit overload.
 */
package com.mileren.jdbc.exec.join.condition;

public abstract class JoinBinaryNode implements JoinNode {
    private String leftField;
    private String rightField;

    public JoinBinaryNode(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
    }

    public String leftField() {
        return leftField;
    }

    public String rightField() {
        return rightField;
    }
}
