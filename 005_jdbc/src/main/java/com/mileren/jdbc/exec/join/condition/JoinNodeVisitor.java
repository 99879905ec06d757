/*
 * Declares one visit per node type, so adding a node type requires a new method in every visitor.
 */
package com.mileren.jdbc.exec.join.condition;

/**
 * Visitor interface
 *
 */
public interface JoinNodeVisitor {
    void visit(JoinEqNode eq);
    void visit(JoinOrNode or);
    void visit(JoinAndNode and);
    void visit(JoinGtNode gt);
    void visit(JoinGtEqNode gt);
    void visit(JoinLessNode gt);
    void visit(JoinLessEqNode gt);
}
