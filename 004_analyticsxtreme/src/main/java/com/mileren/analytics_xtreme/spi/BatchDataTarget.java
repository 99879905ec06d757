/*
 * Abstract base for targets that take batches of space documents for a table through feed and are
 * closed when done. Its helpers cut a schema column listing down to its data columns, replace the
 * configured partition columns with those the listing declares, and match schema names to type
 * property names regardless of case. getPartitionColumns reflects the listing only after that step
 * has run.
 */
package com.mileren.analytics_xtreme.spi;

import com.mileren.document.SpaceDocument;
import com.mileren.metadata.SpaceTypeDescriptor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BatchDataTarget implements Closeable {

    protected Logger logger = LoggerFactory.getLogger(getClass().getName());
    protected String[] partitionColumns;

    public abstract void feed(Collection<SpaceDocument> documents, String table, SpaceTypeDescriptor typeDescriptor);

    /**
     * Example: [id, value, "# Partition Information", "# col_name", "", "Day"] sets
     * partitionColumns to [day] and returns [id, value]. Without the marker the list comes back
     * whole and any configured partition columns are cleared.
     */
    protected List<String> generateFieldMappingFromDBSchema(List<String> columns) {

        // rows after the partition marker name the table's partition columns
        int partitionsIndex = columns.indexOf("# Partition Information");

        if (partitionsIndex != -1) {
            List<String> dbPartitionColumns = new ArrayList<>(columns.size() - partitionsIndex);
            for (int i = partitionsIndex + 1; i < columns.size(); i++) {
                // Skips header lines starting with "#" and blank separators so that only column
                // names remain.
                if (!columns.get(i).startsWith("#") && !columns.get(i).isEmpty()) {
                    dbPartitionColumns.add(columns.get(i).toLowerCase());
                }
            }
            if (partitionColumns != null) {
                if (!containsAll(partitionColumns, dbPartitionColumns)) {
                    logger.warn("provided partitionColumns does not match the actual partition columns, using partition columns :" + dbPartitionColumns);
                }
            }
            // The listing wins: the configured columns are replaced even when they disagree, after
            // the warning.
            partitionColumns = dbPartitionColumns.toArray(new String[0]);
            // The result is a subList view backed by the input list.
            return columns.subList(0, partitionsIndex);
        } else {
            if (partitionColumns != null) {
                logger.warn("partitionColumns was provided but hive table is not partitioned");
                partitionColumns = null;
            }
            return columns;
        }
    }

    private boolean containsAll(String[] partitionColumns, List<String> dbPartitionColumns) {
        List<String> configuredLower = Arrays.stream(partitionColumns).map(String::toLowerCase).collect(Collectors.toList());
        // Checking both directions makes the lists match as sets, whatever their order and the
        // case of the configured names.
        return configuredLower.containsAll(dbPartitionColumns) && dbPartitionColumns.containsAll(configuredLower);
    }

    /**
     * Returns the first property whose name matches regardless of case, in the type's own
     * spelling; no match throws.
     */
    protected String findPropertyName(SpaceTypeDescriptor typeDesc, String dbName) {
        for (String spaceName : typeDesc.getPropertiesNames()) {
            if (spaceName.equalsIgnoreCase(dbName)) {
                return spaceName;
            }
        }
        throw new RuntimeException("could not find property "+dbName+" in type "+typeDesc.getTypeName()+ " schema");
    }

    public String[] getPartitionColumns() {
        return partitionColumns;
    }
}
