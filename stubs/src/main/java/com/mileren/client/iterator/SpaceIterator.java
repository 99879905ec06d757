/*
 * Stand-in for the data grid platform's space iterator: the entries a query matched when it was
 * opened (served by no registry).
 */
package com.mileren.client.iterator;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

public class SpaceIterator<T> implements Iterator<T>, Iterable<T>, Closeable {

    private final Iterator<T> entries;

    public SpaceIterator(List<T> entries) {
        this.entries = entries.iterator();
    }

    @Override
    public boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public T next() {
        return entries.next();
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }

    @Override
    public void close() {
    }
}
