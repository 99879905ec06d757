package com.mileren.analytics_xtreme.spi;

import java.io.Closeable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

public interface BatchDataSource extends Closeable {

    Collection<Object[]> query(String database, String table);

    Collection<Object[]> joinQuery(String query);

    /**
     * Hands the rows to the consumer as an iterator instead of collecting them first.
     */
    void query(String database, String table, Consumer<Iterator<Object[]>> consumer);
}
