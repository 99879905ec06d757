/*
 * Acts as a batch data source and target that does no real work. Each query only logs its SQL: the
 * list-returning ones give back an empty list, and the callback form never calls its consumer.
 * feed logs how many documents arrived and then each one in turn, and close does nothing. The
 * class is Serializable, and its logger is static so it is not part of the serialized state.
 */
package com.mileren.analytics_xtreme.internal;

import com.mileren.analytics_xtreme.spi.BatchDataSource;
import com.mileren.analytics_xtreme.spi.BatchDataTarget;
import com.mileren.api.InternalApi;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InternalApi
public class LogBatchDataEndpoint extends BatchDataTarget implements BatchDataSource, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Static, so a deserialized copy has it too.
     */
    private static final Logger logger = LoggerFactory.getLogger(LogBatchDataEndpoint.class.getName());

    @Override
    public Collection<Object[]> query(String sql, String tableName) {
        logger.info("Executing " + sql);
        // Collections.emptyList is immutable, so callers cannot add to the result.
        return Collections.emptyList();
    }

    @Override
    public Collection<Object[]> joinQuery(String sql) {
        logger.info("Executing " + sql);
        return Collections.emptyList();
    }

    @Override
    public void query(String query, String tableName, Consumer<Iterator<Object[]>> forEachRow) {
        // forEachRow is never called, so the caller sees zero rows.
        logger.info("Executing " + query);
    }

    @Override
    public void feed(Collection<SpaceDocument> entries, String tableName, SpaceTypeDescriptor typeDesc) {
        // entries must not be null, since size() is called on it directly.
        logger.info("Processing feed of " + entries.size() + " entries");
        for (SpaceDocument entry : entries) {
            logger.info(entry.toString());
        }
    }

    @Override
    public void close() throws IOException {
    }
}
