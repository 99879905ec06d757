/*
 * Stand-in for the data grid platform's in-memory attribute store, whose values go with it (served
 * by no registry).
 */
package com.mileren.attribute_store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransientAttributeStore implements AttributeStore {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void set(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void close() {
        values.clear();
    }
}
