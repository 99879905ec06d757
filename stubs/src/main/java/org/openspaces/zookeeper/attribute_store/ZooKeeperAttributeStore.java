/*
 * Stand-in for the data grid's ZooKeeper-backed attribute store (ZooKeeper is a host this machine
 * lacks): its values are kept in this JVM under the store's path, so they outlive the store, as
 * ZooKeeper's outlive a processing unit (served by no registry).
 */
package org.openspaces.zookeeper.attribute_store;

import com.mileren.attribute_store.AttributeStore;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZooKeeperAttributeStore implements AttributeStore {

    private static final Map<String, Map<String, String>> NODES = new ConcurrentHashMap<>();

    private final Map<String, String> values;
    private volatile boolean closed;

    public ZooKeeperAttributeStore(String path) throws IOException {
        this.values = NODES.computeIfAbsent(path, p -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) throws IOException {
        checkOpen();
        return values.get(key);
    }

    @Override
    public void set(String key, String value) throws IOException {
        checkOpen();
        values.put(key, value);
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Attribute store is closed");
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
