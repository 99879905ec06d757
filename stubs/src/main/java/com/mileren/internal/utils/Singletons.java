/*
 * Stand-in for the data grid platform's JVM-wide singletons (served by no registry).
 */
package com.mileren.internal.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Singletons {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    /**
     * The value already held under the key, or the given one, which is then held.
     */
    public static Object putIfAbsent(String key, Object value) {
        Object existing = SINGLETONS.putIfAbsent(key, value);
        return existing != null ? existing : value;
    }
}
