/*
 * Identifies one partition by the values of its partition columns, with column names lowercased
 * and values kept in a map keyed by those names. Equality and hashing ignore column order, so
 * instances can serve as set elements, such as the result of BatchIndexService.queryIndex.
 * Serialization writes the map and then the column list.
 */
package com.mileren.analytics_xtreme.batch_index.service;

import com.mileren.internal.io.IOUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class BatchPartitionValues implements Externalizable {

    Map<String, Object> values;
    List<String> columns;

    public BatchPartitionValues() {
    }

    /**
     * Only records the columns; values start empty and are filled through addValue.
     */
    public BatchPartitionValues(List<String> columns) {
        this.columns = columns.stream().map(String::toLowerCase).collect(Collectors.toList());
        this.values = new HashMap<>(columns.size());
    }

    public BatchPartitionValues(String column, Object value) {
        this.columns = new ArrayList<>(1);
        this.columns.add(column.toLowerCase());
        this.values = new HashMap<>(1);
        this.values.put(column.toLowerCase(), value);
    }

    /**
     * The name is lowercased before the lookup, and a column that was not declared is ignored
     * without an error.
     */
    public void addValue(String column, Object value) {
        column = column.toLowerCase();
        if (columns.contains(column)) {
            values.put(column, value);
        }
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Keys are stored as given, so they must already be lowercase to match columns in addValue,
     * equals and toString.
     */
    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BatchPartitionValues partition = (BatchPartitionValues) o;
        // Columns are compared as sets, so [a, b] equals [b, a]. After that the map sizes and
        // every entry must match, and Objects.equals lets null values compare equal.
        if (columns.containsAll(partition.getColumns()) && partition.getColumns().containsAll(columns)) {
            boolean equals = values.size() == partition.getValues().size();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                equals &= Objects.equals(partition.getValues().get(entry.getKey()), entry.getValue());
            }
            return equals;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The column list is hashed as a HashSet so that order does not count, in step with
        // equals.
        return Objects.hash(getValues(), new HashSet<>(getColumns()));
    }

    @Override
    public String toString() {
        List<String> vals = new ArrayList<>(columns.size());
        for (String column : columns) {
            vals.add(column + "=" + values.get(column));
        }
        return "BatchPartitionValues(" + String.join(",", vals) + ")";
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        IOUtils.writeMapStringObject(out, values);
        IOUtils.writeListString(out, columns);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        values = IOUtils.readMapStringObject(in);
        columns = IOUtils.readListString(in);
    }
}
