/*
 * Stand-in for the data grid platform's space API (served by no registry): the operations the
 * project calls, on the in-memory space of com.torvelio.core.IJSpace. A space instance's proxy
 * reads the entries of that instance's partition only.
 */
package org.openspaces.core;

import com.mileren.async.AsyncFuture;
import com.mileren.async.AsyncResult;
import com.mileren.client.ChangeModifiers;
import com.mileren.client.ChangeResult;
import com.mileren.client.ChangeSet;
import com.mileren.client.ClearModifiers;
import com.mileren.client.CountModifiers;
import com.mileren.client.WriteModifiers;
import com.mileren.client.iterator.SpaceIterator;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.query.IdQuery;
import com.mileren.query.ISpaceQuery;
import com.torvelio.core.IJSpace;
import org.openspaces.core.executor.DistributedTask;
import org.openspaces.core.executor.TaskGigaSpaceAware;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps an IJSpace with a partition id, -1 for all partitions; reads, takes and iterators pass
 * that id, while writes, clears, counts and changes act on the whole space.
 */
public class GigaSpace {

    private final IJSpace space;
    private final int partitionId;

    public GigaSpace(IJSpace space) {
        this(space, -1);
    }

    public GigaSpace(IJSpace space, int partitionId) {
        this.space = space;
        this.partitionId = partitionId;
        // Each proxy built records one connection operation, which SpaceStatistics reports as its
        // connection count.
        space.count("connection");
    }

    public String getName() {
        return space.getName();
    }

    public String getSpaceName() {
        return space.getName();
    }

    public IJSpace getSpace() {
        return space;
    }

    public GigaSpaceTypeManager getTypeManager() {
        return new GigaSpaceTypeManager(space);
    }

    public void write(SpaceDocument document) {
        space.write(document, false);
    }

    /**
     * Only WRITE_ONLY reaches the space; any other modifiers are ignored, unlike the platform,
     * which honors each modifier.
     */
    public void write(SpaceDocument document, WriteModifiers modifiers) {
        space.write(document, modifiers == WriteModifiers.WRITE_ONLY);
    }

    public <T> T read(ISpaceQuery<T> query) {
        List<T> result = space.read(query, 1, false, partitionId);
        return result.isEmpty() ? null : result.get(0);
    }

    public <T> T readById(IdQuery<T> query) {
        return read(query);
    }

    public <T> T[] readMultiple(ISpaceQuery<T> query) {
        return readMultiple(query, Integer.MAX_VALUE);
    }

    public <T> T[] readMultiple(ISpaceQuery<T> query, int maxEntries) {
        return toArray(query, space.read(query, maxEntries, false, partitionId));
    }

    public <T> T[] takeMultiple(ISpaceQuery<T> query) {
        return toArray(query, space.read(query, Integer.MAX_VALUE, true, partitionId));
    }

    public <T> SpaceIterator<T> iterator(ISpaceQuery<T> query) {
        return new SpaceIterator<>(space.read(query, Integer.MAX_VALUE, false, partitionId));
    }

    /**
     * The batch size is ignored and all matches are read at once, where the platform's iterator
     * fetches them in batches of that size.
     */
    public <T> SpaceIterator<T> iterator(ISpaceQuery<T> query, int batchSize) {
        return iterator(query);
    }

    public void clear(ISpaceQuery<?> query) {
        space.clear(query);
    }

    /**
     * ClearModifiers are ignored in this stub, unlike the platform.
     */
    public int clear(ISpaceQuery<?> query, ClearModifiers modifiers) {
        return space.clear(query);
    }

    /**
     * CountModifiers are ignored here as well.
     */
    public int count(ISpaceQuery<?> query, CountModifiers modifiers) {
        return space.count(query);
    }

    public <T> ChangeResult<T> change(ISpaceQuery<T> query, ChangeSet changeSet) {
        return space.change(query, changeSet);
    }

    public <T> ChangeResult<T> change(ISpaceQuery<T> query, ChangeSet changeSet, ChangeModifiers modifiers) {
        return space.change(query, changeSet);
    }

    /**
     * Runs the task on the space's one partition in another thread, then reduces its result.
     */
    public <T extends Serializable, R> AsyncFuture<R> execute(DistributedTask<T, R> task) {
        space.count("execute");
        if (task instanceof TaskGigaSpaceAware) {
            ((TaskGigaSpaceAware) task).setGigaSpace(this);
        }
        CompletableFuture<R> future = CompletableFuture.supplyAsync(() -> {
            AsyncResult<T> result;
            try {
                result = new AsyncResult<>(task.execute(), null);
            } catch (Exception e) {
                result = new AsyncResult<>(null, e);
            }
            try {
                return task.reduce(Collections.singletonList(result));
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        return new TaskFuture<>(future);
    }

    @SuppressWarnings("unchecked")
    private <T> T[] toArray(ISpaceQuery<T> query, List<T> documents) {
        SpaceTypeDescriptor type = space.getTypeDescriptor(query.getTypeName());
        Class<?> documentClass = type == null ? SpaceDocument.class : type.getDocumentWrapperClass();
        return documents.toArray((T[]) Array.newInstance(documentClass, documents.size()));
    }

    private static class TaskFuture<R> implements AsyncFuture<R> {
        private final CompletableFuture<R> future;

        TaskFuture(CompletableFuture<R> future) {
            this.future = future;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }

        @Override
        public R get() throws InterruptedException, ExecutionException {
            return future.get();
        }

        @Override
        public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return future.get(timeout, unit);
        }
    }
}
