package com.mileren.jdbc.rel;

/**
 * A '?' of the query: the name its value has in the data context ("?0", "?1", ...), the field it
 * is compared with, and the Java class of its SQL type.
 */
public class DynamicParam {
    private final String name;
    private final String fieldName;
    private final Class type;

    public DynamicParam(String name, String fieldName, Class type) {
        this.name = name;
        this.fieldName = fieldName;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Class getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + "(" + fieldName + ")";
    }
}
