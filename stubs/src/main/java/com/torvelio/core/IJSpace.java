/*
 * Stand-in for the data grid platform's space (served by no registry): one in-memory space per
 * name in this JVM. It holds the registered types and their documents, the services exported in
 * it, its custom properties and its operation counts, for the whole space and for each partition
 * (an entry routes to a partition by the hash of its id). Values are copied in and out by
 * serialization, as they would cross the network, and every operation takes the space's lock, so
 * a change is atomic per entry and a change operation may read the same space.
 */
package com.torvelio.core;

import com.mileren.SpaceRuntimeException;
import com.mileren.client.ChangeOperationResult;
import com.mileren.client.ChangeResult;
import com.mileren.client.ChangeSet;
import com.mileren.client.ChangedEntryDetails;
import com.mileren.client.CustomChangeOperation;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.query.IdQuery;
import com.mileren.query.ISpaceQuery;
import com.mileren.server.MutableServerEntry;
import com.mileren.server.blobstore.BlobStoreStatistics;
import com.torvelio.core.admin.SpaceAdmin;
import com.torvelio.core.client.SQLQuery;
import com.torvelio.core.client.WhereClause;
import org.openspaces.core.EntryAlreadyInSpaceException;
import org.openspaces.core.space.CannotFindSpaceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class IJSpace {

    private static final Map<String, IJSpace> SPACES = new ConcurrentHashMap<>();

    private final String name;
    private final Map<String, SpaceTypeDescriptor> types = new LinkedHashMap<>();
    private final Map<String, Map<Object, Entry>> entries = new HashMap<>();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> operationCounts = new ConcurrentHashMap<>();
    private final Properties customProperties = new Properties();
    private final Properties blobStoreProperties = new Properties();
    private final Map<String, Object> metrics = new ConcurrentHashMap<>();
    private volatile boolean statisticsAvailable;
    private volatile BlobStoreStatistics blobStoreStatistics;
    private volatile boolean quiesced;
    private volatile int partitions = 1;

    private IJSpace(String name) {
        this.name = name;
    }

    /**
     * The space of that name; an embedded lookup creates it, a remote one finds it or fails.
     */
    public static IJSpace find(String name, boolean create) {
        IJSpace space = create ? SPACES.computeIfAbsent(name, IJSpace::new) : SPACES.get(name);
        if (space == null) {
            throw new CannotFindSpaceException("Space " + name + " could not be found");
        }
        return space;
    }

    /**
     * Forgets the space of that name, with its types and entries.
     */
    public static void destroy(String name) {
        SPACES.remove(name);
    }

    public String getName() {
        return name;
    }

    public void setPartitions(int partitions) {
        this.partitions = partitions;
    }

    private int partitionOf(Object id) {
        return Math.floorMod(id.hashCode(), partitions);
    }

    /**
     * Whether the entry of that id routes to the partition; every entry is in partition -1.
     */
    private boolean inPartition(Object id, int partitionId) {
        return partitionId < 0 || partitionOf(id) == partitionId;
    }

    /**
     * A quiesced space refuses every operation on its entries.
     */
    public void setQuiesced(boolean quiesced) {
        this.quiesced = quiesced;
    }

    private void checkActive() {
        if (quiesced) {
            throw new SpaceRuntimeException("Space " + name + " is quiesced");
        }
    }

    public synchronized void registerType(SpaceTypeDescriptor typeDescriptor) {
        types.putIfAbsent(typeDescriptor.getTypeName(), typeDescriptor);
        entries.putIfAbsent(typeDescriptor.getTypeName(), new LinkedHashMap<>());
    }

    public synchronized SpaceTypeDescriptor getTypeDescriptor(String typeName) {
        return types.get(typeName);
    }

    public synchronized void write(SpaceDocument document, boolean writeOnly) {
        checkActive();
        SpaceTypeDescriptor type = types.get(document.getTypeName());
        if (type == null) {
            throw new SpaceRuntimeException("Unknown type " + document.getTypeName() + " in space " + name);
        }
        Map<String, Object> properties = copy(document.getProperties());
        String idName = type.getIdPropertyName();
        Object id = idName == null ? null : properties.get(idName);
        if (id == null) {
            if (idName != null && !type.isAutoGenerateId()) {
                throw new SpaceRuntimeException("Entry of type " + type.getTypeName() + " has no " + idName);
            }
            id = UUID.randomUUID().toString();
            if (idName != null) {
                properties.put(idName, id);
            }
        }
        Map<Object, Entry> typeEntries = entries.get(type.getTypeName());
        Entry existing = typeEntries.get(id);
        if (existing != null && writeOnly) {
            throw new EntryAlreadyInSpaceException("Entry of type " + type.getTypeName() + " with id " + id + " is already in space " + name);
        }
        typeEntries.put(id, new Entry(id, properties, existing == null ? 1 : existing.version + 1));
        count("bytes", partitionOf(id), sizeOf(properties));
        count(existing == null ? "write" : "update", partitionOf(id), 1);
    }

    /**
     * The documents the query matches in the partition, or in every partition (-1), at most max of
     * them, removed from the space when take is set. Each is an instance of the type's document
     * class.
     */
    public synchronized <T> List<T> read(ISpaceQuery<T> query, int max, boolean take, int partitionId) {
        List<Entry> matches = match(query).stream().filter(entry -> inPartition(entry.id, partitionId))
                .collect(Collectors.toList());
        List<T> result = new ArrayList<>();
        String[] projections = query instanceof SQLQuery ? ((SQLQuery<T>) query).getProjections() : null;
        for (Entry entry : matches.subList(0, Math.min(max, matches.size()))) {
            result.add(toDocument(query.getTypeName(), entry, projections));
            if (take) {
                entries.get(query.getTypeName()).remove(entry.id);
            }
        }
        count(take ? "take" : "read", partitionId, 1);
        return result;
    }

    /**
     * The property values of the entries the query matches, as copies.
     */
    public synchronized List<Map<String, Object>> select(ISpaceQuery<?> query) {
        List<Map<String, Object>> result = new ArrayList<>();
        match(query).forEach(entry -> result.add(copy(entry)));
        count("read");
        return result;
    }

    public synchronized int count(ISpaceQuery<?> query) {
        return match(query).size();
    }

    public synchronized int clear(ISpaceQuery<?> query) {
        List<Entry> matches = match(query);
        matches.forEach(entry -> entries.get(query.getTypeName()).remove(entry.id));
        count("take");
        return matches.size();
    }

    /**
     * Runs the operations on a copy of each matching entry, then stores the copy with its version
     * raised; an operation that throws leaves that entry as it was.
     */
    public synchronized <T> ChangeResult<T> change(ISpaceQuery<T> query, ChangeSet changeSet) {
        List<ChangedEntryDetails<T>> results = new ArrayList<>();
        for (Entry entry : match(query)) {
            Map<String, Object> properties = copy(entry);
            MutableServerEntry mutable = new MutableServerEntry() {
                @Override
                @SuppressWarnings("unchecked")
                public <V> V getPropertyValue(String name) {
                    return (V) properties.get(name);
                }

                @Override
                public void setPathValue(String path, Object value) {
                    properties.put(path, value);
                }
            };
            List<ChangeOperationResult> operationResults = new ArrayList<>();
            for (CustomChangeOperation operation : changeSet.getOperations()) {
                operationResults.add(new ChangeOperationResult(operation.change(mutable)));
            }
            Entry changed = new Entry(entry.id, properties, entry.version + 1);
            count("bytes", partitionOf(entry.id), sizeOf(properties));
            entries.get(query.getTypeName()).put(entry.id, changed);
            results.add(new ChangedEntryDetails<>(operationResults));
        }
        count("change");
        return new ChangeResult<>(results);
    }

    private List<Entry> match(ISpaceQuery<?> query) {
        checkActive();
        Map<Object, Entry> typeEntries = entries.getOrDefault(query.getTypeName(), Collections.emptyMap());
        if (query instanceof IdQuery) {
            Entry entry = typeEntries.get(((IdQuery<?>) query).getId());
            return entry == null ? Collections.emptyList() : Collections.singletonList(entry);
        }
        SQLQuery<?> sqlQuery = (SQLQuery<?>) query;
        return WhereClause.parse(sqlQuery.getQuery()).apply(typeEntries.values(), sqlQuery.getParameters());
    }

    @SuppressWarnings("unchecked")
    private <T> T toDocument(String typeName, Entry entry, String[] projections) {
        try {
            SpaceDocument document = types.get(typeName).getDocumentWrapperClass().getDeclaredConstructor().newInstance();
            document.setTypeName(typeName).setVersion(entry.version);
            Map<String, Object> properties = copy(entry);
            if (projections != null) {
                properties.keySet().retainAll(Arrays.asList(projections));
            }
            document.getProperties().putAll(properties);
            return (T) document;
        } catch (ReflectiveOperationException e) {
            throw new SpaceRuntimeException("Cannot create document of type " + typeName, e);
        }
    }

    /**
     * The entries of each type that route to the partition, counting from 0; partition -1 counts
     * every entry.
     */
    public synchronized Map<String, Integer> getEntryCounts(int partitionId) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        entries.forEach((type, typeEntries) -> counts.put(type, (int) typeEntries.keySet().stream()
                .filter(id -> inPartition(id, partitionId)).count()));
        return counts;
    }

    public int getEntryCount(int partitionId) {
        return getEntryCounts(partitionId).values().stream().mapToInt(Integer::intValue).sum();
    }

    public synchronized List<String> getTypeNames() {
        return new ArrayList<>(types.keySet());
    }

    public void count(String operation) {
        count(operation, -1, 1);
    }

    /**
     * Counts the operation for the space and for the partition that served it; one sent to every
     * partition (-1) counts in each.
     */
    private void count(String operation, int partitionId, long amount) {
        List<String> keys = new ArrayList<>(Collections.singletonList(operation));
        for (int partition = 0; partition < partitions; partition++) {
            if (partitionId < 0 || partition == partitionId) {
                keys.add(operation + "@" + partition);
            }
        }
        keys.forEach(key -> operationCounts.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(amount));
    }

    /**
     * How many operations of that kind (write, update, read, take, change, execute, and connection
     * for each proxy made) the space has served, or, for bytes, the serialized size of every entry
     * written or changed; for the whole space (-1) or for one partition.
     */
    public long getOperationCount(String operation, int partitionId) {
        AtomicLong count = operationCounts.get(partitionId < 0 ? operation : operation + "@" + partitionId);
        return count == null ? 0 : count.get();
    }

    public Object getAdmin() {
        return new SpaceAdmin(this);
    }

    /**
     * The blob store's settings (blobStoreHandler, space-config.engine.blobstore_cache_size,
     * off-heap-cache-memory-threshold); whoever drives the space sets them.
     */
    public Properties getBlobStoreProperties() {
        return blobStoreProperties;
    }

    public boolean isStatisticsAvailable() {
        return statisticsAvailable;
    }

    public void setStatisticsAvailable(boolean statisticsAvailable) {
        this.statisticsAvailable = statisticsAvailable;
    }

    /**
     * The blob store's cache figures. The blob store is a device this machine lacks, so whoever
     * drives the space sets them, as it sets the metrics.
     */
    public BlobStoreStatistics getBlobStoreStatistics() {
        return blobStoreStatistics;
    }

    public void setBlobStoreStatistics(BlobStoreStatistics blobStoreStatistics) {
        this.blobStoreStatistics = blobStoreStatistics;
    }

    public Map<String, Object> getMetrics() {
        return metrics;
    }

    /**
     * The space is embedded in this JVM, so the proxy, its settings and the space are this object.
     */
    public IJSpace getDirectProxy() {
        return this;
    }

    public IJSpace getProxySettings() {
        return this;
    }

    public IJSpace getSpaceImplIfEmbedded() {
        return this;
    }

    public Properties getCustomProperties() {
        return customProperties;
    }

    public void export(Class<?> serviceInterface, Object service) {
        services.put(serviceInterface, service);
    }

    public Object getService(Class<?> serviceInterface) {
        return services.get(serviceInterface);
    }

    private static Map<String, Object> copy(Map<String, Object> properties) {
        Map<String, Object> copy = new HashMap<>();
        properties.forEach((key, value) -> copy.put(key, copyValue(value)));
        return copy;
    }

    /**
     * A copy of a value as it would arrive from the network; immutable values are shared.
     */
    public static Object copyValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum || value instanceof Temporal) {
            return value;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot copy " + value.getClass().getName(), e);
        } catch (ClassNotFoundException e) {
            throw new SpaceRuntimeException("Cannot copy " + value.getClass().getName(), e);
        }
    }

    private static long sizeOf(Map<String, Object> properties) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new HashMap<>(properties));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.size();
    }

    private static class Entry extends HashMap<String, Object> {
        final Object id;
        final int version;

        Entry(Object id, Map<String, Object> properties, int version) {
            super(properties);
            this.id = id;
            this.version = version;
        }
    }
}
