package com.mileren.jdbc.exec.join;

import java.io.Serializable;
import java.util.List;

/**
 * A row of the side the join task went through, and the rows of the other side that match it.
 */
public class JoinedRows implements Serializable {
    private final Object[] first;
    private final List<Object[]> second;

    public JoinedRows(Object[] first, List<Object[]> second) {
        this.first = first;
        this.second = second;
    }

    public Object[] getFirst() {
        return first;
    }

    public List<Object[]> getSecond() {
        return second;
    }
}
