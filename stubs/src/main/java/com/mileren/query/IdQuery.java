/*
 * Stand-in for the data grid platform's query by id (served by no registry).
 */
package com.mileren.query;

import java.io.Serializable;

public class IdQuery<T> implements ISpaceQuery<T>, Serializable {

    private final String typeName;
    private final Object id;

    public IdQuery(String typeName, Object id) {
        this.typeName = typeName;
        this.id = id;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return "IdQuery[" + typeName + ", " + id + "]";
    }
}
