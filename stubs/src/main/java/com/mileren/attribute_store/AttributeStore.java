/*
 * Stand-in for the data grid platform's attribute store: string values by key (served by no
 * registry).
 */
package com.mileren.attribute_store;

import java.io.Closeable;
import java.io.IOException;

public interface AttributeStore extends Closeable {

    /**
     * Null when the key has no value.
     */
    String get(String key) throws IOException;

    void set(String key, String value) throws IOException;
}
