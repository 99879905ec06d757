/*
 * Serializable list of joined rows that each partition's task returns and that reduce concatenates
 * into one result.
 */
package com.mileren.jdbc.exec.join;

import java.io.Serializable;
import java.util.List;

/**
 * The rows a join task joined.
 */
public class JoinResult implements Serializable {
    private final List<JoinedRows> joinedRows;

    public JoinResult(List<JoinedRows> joinedRows) {
        this.joinedRows = joinedRows;
    }

    public List<JoinedRows> getJoinedRows() {
        return joinedRows;
    }
}
