/*
 * Runs an SQL-style query for documents of one type in a space and flattens the results into
 * string rows for a REST response. When no columns are given, every property is read and the
 * columns come from the first document.
 */
package com.mileren.manager.rest;

import com.mileren.document.SpaceDocument;
import com.mileren.manager.rest.model.SpaceQueryResult;
import com.mileren.manager.rest.model.StringCollection;
import com.mileren.query.QueryResultType;
import com.torvelio.core.client.SQLQuery;

import java.util.ArrayList;
import java.util.List;

import org.openspaces.core.GigaSpace;

import scala.collection.JavaConverters;

public class QueryExecutor {

    public static SpaceQueryResult query(GigaSpace gigaSpace, String typeName, String filter, List<String> cols, int max) {
        SQLQuery<SpaceDocument> sqlQuery = new SQLQuery<SpaceDocument>(typeName, filter, QueryResultType.DOCUMENT);
        if (!cols.isEmpty()) {
            sqlQuery.setProjections(cols.toArray(new String[0]));
        }
        // one extra document is read to detect whether more results exist
        SpaceDocument[] spaceDocuments = gigaSpace.readMultiple(sqlQuery, max + 1);
        List<StringCollection> rows = new ArrayList<>(spaceDocuments.length);
        for (SpaceDocument spaceDocument : spaceDocuments) {
            // The list is replaced only once, so later documents are read with the first
            // document's property names; String.valueOf turns null values into "null".
            if (cols.isEmpty()) {
                cols = new ArrayList<>(spaceDocument.getProperties().keySet());
            }
            List<String> values = new ArrayList<>(cols.size());
            for (String col : cols) {
                Object value = spaceDocument.getProperty(col);
                values.add(String.valueOf(value));
            }
            rows.add(new StringCollection(toScala(values)));
            if (rows.size() == max) {
                break;
            }
        }
        boolean hasMore = spaceDocuments.length > max;
        return new SpaceQueryResult(toScala(cols), toScala(rows), hasMore);
    }

    private static <E> scala.collection.immutable.List<E> toScala(List<E> list) {
        // Converts to an immutable Scala list for the Scala model classes.
        return JavaConverters.asScalaBufferConverter(list).asScala().toList();
    }
}
