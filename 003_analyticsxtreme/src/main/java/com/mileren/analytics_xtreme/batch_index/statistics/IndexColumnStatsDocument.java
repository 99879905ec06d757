/*
 * Wraps a space document holding one index's usage statistics for one table. Every table gets its
 * own type name, built by appending a suffix to the table name. The index name is the id, so each
 * index has one entry within its table's type. getTypeDesc builds the descriptor to register, and
 * getIdQuery builds the lookup. The chained setters fill in the table name, index name and
 * IndexStatistics.
 */
package com.mileren.analytics_xtreme.batch_index.statistics;

import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import com.mileren.query.IdQuery;

public class IndexColumnStatsDocument extends SpaceDocument {

    public static final String PROPERTY_TABLE_NAME = "tableName";
    public static final String PROPERTY_INDEX_NAME = "columnName";
    public static final String PROPERTY_STATISTICS = "statistics";

    /**
     * Sets no type name. Only the one-argument constructor binds the document to a table's type.
     */
    public IndexColumnStatsDocument() {
    }

    public IndexColumnStatsDocument(String tableName) {
        super(getTypeName(tableName));
    }

    public static String getTypeName(String tableName) {
        // For example, table "orders" gives the type name "ordersColumnStats". getTypeDesc and
        // getIdQuery both go through here, so they always agree.
        return tableName + "ColumnStats";
    }

    public static SpaceTypeDescriptor getTypeDesc(String tableName) {
        // Making the index name the id means ids are unique per index name within one table's
        // type. Property types are fixed: both names are Strings, and the statistics are an
        // IndexStatistics.
        return new SpaceTypeDescriptorBuilder(getTypeName(tableName))
                .idProperty(PROPERTY_INDEX_NAME, false)
                .addFixedProperty(PROPERTY_TABLE_NAME, String.class)
                .addFixedProperty(PROPERTY_INDEX_NAME, String.class)
                .addFixedProperty(PROPERTY_STATISTICS, IndexStatistics.class)
                .documentWrapperClass(IndexColumnStatsDocument.class)
                .create();
    }

    public static IdQuery<IndexColumnStatsDocument> getIdQuery(String tableName, String indexName) {
        // Looks up by type and index name, the same pair that getTypeDesc declares as type and id.
        return new IdQuery<>(getTypeName(tableName), indexName);
    }

    public String getTableName() {
        return super.getProperty(PROPERTY_TABLE_NAME);
    }

    public IndexColumnStatsDocument setTableName(String tableName) {
        super.setProperty(PROPERTY_TABLE_NAME, tableName);
        return this;
    }

    public String getIndexName() {
        return super.getProperty(PROPERTY_INDEX_NAME);
    }

    public IndexColumnStatsDocument setIndexName(String indexName) {
        super.setProperty(PROPERTY_INDEX_NAME, indexName);
        return this;
    }

    public IndexStatistics getStatistics() {
        return super.getProperty(PROPERTY_STATISTICS);
    }

    public IndexColumnStatsDocument setStatistics(IndexStatistics statistics) {
        super.setProperty(PROPERTY_STATISTICS, statistics);
        return this;
    }
}
