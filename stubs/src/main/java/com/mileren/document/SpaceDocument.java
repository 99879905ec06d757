/*
 * Stand-in for the data grid platform's document entry (served by no registry): a type name,
 * named properties and the version the space gave it.
 */
package com.mileren.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SpaceDocument implements Serializable {

    private String typeName;
    private final Map<String, Object> properties = new HashMap<>();
    private int version;

    public SpaceDocument() {
    }

    public SpaceDocument(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    public SpaceDocument setTypeName(String typeName) {
        this.typeName = typeName;
        return this;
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

    public int getVersion() {
        return version;
    }

    public SpaceDocument setVersion(int version) {
        this.version = version;
        return this;
    }

    @Override
    public String toString() {
        return typeName + properties;
    }
}
