/*
 * Root type of join condition trees; each node is serializable and dispatches itself to a visitor.
 */
package com.mileren.jdbc.exec.join.condition;

import java.io.Serializable;

/**
 * Visitable node, i.e.:==, <, > ...
 *
 */
public interface JoinNode extends Serializable {
    void accept(JoinNodeVisitor visitor);

}
