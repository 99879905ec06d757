/*
 * Wraps a space document holding one batch index entry: one document per distinct value of an
 * indexed column, mapping each time slice to the set of partition values where that value occurs,
 * plus the oldest and newest slice bounds. The static helpers give the per-table, per-index type
 * name, the type descriptor to register and an id query, all built from the same name, so
 * documents, descriptors and queries line up. Typed accessors read and write the four properties
 * by the constant names below, which the server-side change operations also use.
 */
package com.mileren.analytics_xtreme.batch_index;

import com.mileren.analytics_xtreme.batch_index.service.BatchPartitionValues;
import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import com.mileren.metadata.index.SpaceIndexType;
import com.mileren.query.IdQuery;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public class IndexEntryDocument extends SpaceDocument {

    public final static String PROPERTY_INDEX_VALUE = "indexValue";
    public final static String PROPERTY_PARTITION_VALUES = "partitionValues";
    public final static String PROPERTY_OLDEST_TIME_SLICE = "oldestTimeSlice";
    public final static String PROPERTY_NEWEST_TIME_SLICE = "newestTimeSlice";

    /**
     * Names the document type from the table and index names, matching the descriptor returned by
     * getIndexEntryTypeDesc.
     */
    public IndexEntryDocument(String tableName, String indexName) {
        super(getTypeName(tableName, indexName));
    }

    public IndexEntryDocument() {
    }

    public static SpaceTypeDescriptor getIndexEntryTypeDesc(String tableName, String indexName, boolean ordered) {
        return new SpaceTypeDescriptorBuilder(getTypeName(tableName, indexName))
                .addFixedProperty(PROPERTY_INDEX_VALUE, Object.class)
                .addFixedProperty(PROPERTY_PARTITION_VALUES, SortedMap.class)
                .idProperty(PROPERTY_INDEX_VALUE, false, ordered ? SpaceIndexType.ORDERED : SpaceIndexType.EQUAL).documentWrapperClass(IndexEntryDocument.class).create();
    }

    public static String getTypeName(String tableName, String indexName) {
        // For example, table orders and index customerId give orders_customerId.
        return tableName + "_" + indexName;
    }

    public static IdQuery<IndexEntryDocument> getIdQuery(String tableName, String indexName, Object indexValue) {
        return new IdQuery<IndexEntryDocument>(getTypeName(tableName, indexName), indexValue);
    }

    public Object getIndexValue() {
        return super.getProperty(PROPERTY_INDEX_VALUE);
    }

    public IndexEntryDocument setIndexValue(Object indexValue) {
        super.setProperty(PROPERTY_INDEX_VALUE, indexValue);
        return this;
    }

    public SortedMap<Instant, Set<BatchPartitionValues>> getPartitionValues() {
        return super.getProperty(PROPERTY_PARTITION_VALUES);
    }

    /**
     * Setters return this so calls can be chained.
     */
    public IndexEntryDocument setPartitionValues(SortedMap<Instant, Set<BatchPartitionValues>> values) {
        super.setProperty(PROPERTY_PARTITION_VALUES, values);
        return this;
    }

    public Instant getOldestTimeSlice() {
        return super.getProperty(PROPERTY_OLDEST_TIME_SLICE);
    }

    public IndexEntryDocument setOldestTimeSlice(Instant timeSlice) {
        super.setProperty(PROPERTY_OLDEST_TIME_SLICE, timeSlice);
        return this;
    }

    public Instant getNewestTimeSlice() {
        return super.getProperty(PROPERTY_NEWEST_TIME_SLICE);
    }

    public IndexEntryDocument setNewestTimeSlice(Instant timeSlice) {
        super.setProperty(PROPERTY_NEWEST_TIME_SLICE, timeSlice);
        return this;
    }

    /**
     * The index value and both slice bounds must match, and all four getters must return non-null
     * on both sides. Partition values are compared one way: each slice in obj must exist here with
     * a set containing obj's set, so extra slices or values here still compare equal.
     */
    public boolean equals(Object obj){
        if(!(obj instanceof IndexEntryDocument)){
            return false;
        }
        IndexEntryDocument indexEntryDocument = (IndexEntryDocument) obj;
        if(!indexEntryDocument.getIndexValue().equals(this.getIndexValue())){
            return false;
        }
        if(!indexEntryDocument.getNewestTimeSlice().equals(this.getNewestTimeSlice())){
            return false;
        }
        if(!indexEntryDocument.getOldestTimeSlice().equals(this.getOldestTimeSlice())){
            return false;
        }
        boolean equals = true;
        for(Map.Entry<Instant, Set<BatchPartitionValues>> entry : indexEntryDocument.getPartitionValues().entrySet()){
            if(this.getPartitionValues().get(entry.getKey()) == null){
                equals = false;
                break;
            }  else {
                equals &= this.getPartitionValues().get(entry.getKey()).containsAll(entry.getValue());
            }

        }

        return equals;

    }

    public String toString(){
        StringBuilder sb = new StringBuilder(" IndexEntry ").append("{").append(PROPERTY_INDEX_VALUE).append(" = ")
                .append(getIndexValue()).append(",\n")
                .append("version = ").append(getVersion()).append(",\n")
                .append(PROPERTY_OLDEST_TIME_SLICE).append(" = ")
                .append(getOldestTimeSlice()).append(",\n")
                .append(PROPERTY_NEWEST_TIME_SLICE).append(" = ").append(getNewestTimeSlice())
                .append(",\n").append(PROPERTY_PARTITION_VALUES).append(" = \n");

        for(Map.Entry<Instant, Set<BatchPartitionValues>> entry : getPartitionValues().entrySet()){
            sb.append("[").append(entry.getKey())
                    .append(" -> ")
                    .append(entry.getValue()).append("]\n");
        }
        return sb.toString();
    }
}
