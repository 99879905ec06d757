/*
 * Keeps one document per table under a single fixed type, with the table name as its id. It holds
 * the table's current set of batch partitions and a map from String to IndexState.
 * UpdateStatsOnQuery reads it by id and uses the size of the partition set to judge how many
 * partitions a query skipped. The static helpers give the type descriptor to register and the id
 * query, and the setters return this so calls can be chained.
 */
package com.mileren.analytics_xtreme.batch_index.statistics;

import com.mileren.analytics_xtreme.batch_index.IndexState;
import com.mileren.analytics_xtreme.batch_index.service.BatchPartitionValues;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import com.mileren.query.IdQuery;

import java.util.Map;
import java.util.Set;

public class IndexTableInfoDocument extends SpaceDocument {

    public static final String TYPE_NAME = "IndexTableInfo";
    public static final String PROPERTY_CURRENT_PARTITIONS = "currentPartitions";
    public static final String PROPERTY_INITIALIZATION_STATUS = "initialization_status";
    public static final String PROPERTY_TABLE_NAME = "tableName";

    /**
     * Unlike IndexColumnStatsDocument, the no-argument constructor already binds the fixed type
     * name.
     */
    public IndexTableInfoDocument() {
        super(TYPE_NAME);
    }

    /**
     * Both collection properties are declared with raw Set and Map types, so their element types
     * are fixed only by the typed getters below.
     */
    public static SpaceTypeDescriptor getTypeDesc() {
        return new SpaceTypeDescriptorBuilder(TYPE_NAME)
                .idProperty(PROPERTY_TABLE_NAME, false)
                .addFixedProperty(PROPERTY_TABLE_NAME, String.class)
                .addFixedProperty(PROPERTY_CURRENT_PARTITIONS, Set.class)
                .addFixedProperty(PROPERTY_INITIALIZATION_STATUS, Map.class)
                .documentWrapperClass(IndexTableInfoDocument.class)
                .create();
    }

    /**
     * Finds a table's document by its table name, which is the id declared in getTypeDesc.
     */
    public static IdQuery<IndexTableInfoDocument> getIdQuery(String tableName){
        return new IdQuery<>(TYPE_NAME, tableName);
    }

    public Set<BatchPartitionValues> getCurrentPartitions() {
        // Null when the property was never set.
        return super.getProperty(PROPERTY_CURRENT_PARTITIONS);
    }

    public IndexTableInfoDocument setCurrentPartitions(Set<BatchPartitionValues> currentPartitions) {
        super.setProperty(PROPERTY_CURRENT_PARTITIONS, currentPartitions);
        return this;
    }

    public String getTableName() {
        return super.getProperty(PROPERTY_TABLE_NAME);
    }

    public IndexTableInfoDocument setTableName(String tableName) {
        super.setProperty(PROPERTY_TABLE_NAME, tableName);
        return this;
    }

    public Map<String, IndexState> getInitializationStatus() {
        // The map key is a String, and a missing property gives null.
        return super.getProperty(PROPERTY_INITIALIZATION_STATUS);
    }

    public IndexTableInfoDocument setInitializationStatus(Map<String, IndexState> statusMap) {
        super.setProperty(PROPERTY_INITIALIZATION_STATUS, statusMap);
        return this;
    }

}
