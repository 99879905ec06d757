/*
 * Closeable source of rows as object arrays, returned as whole collections or streamed to a
 * callback that receives a row iterator.
 */
package com.mileren.analytics_xtreme.spi;

import java.io.Closeable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

public interface BatchDataSource extends Closeable {

    Collection<Object[]> query(String query, String tableName);

    Collection<Object[]> joinQuery(String query);

    void query(String query, String tableName, Consumer<Iterator<Object[]>> forEachRow);
}
