/*
 * Stand-in for the data grid platform's document entry (served by no registry): a type name and
 * named properties.
 */
package com.mileren.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SpaceDocument implements Serializable {

    private String typeName;
    private final Map<String, Object> properties = new HashMap<>();

    public SpaceDocument() {
    }

    public SpaceDocument(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        return (T) properties.get(name);
    }

    public SpaceDocument setProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }
}
