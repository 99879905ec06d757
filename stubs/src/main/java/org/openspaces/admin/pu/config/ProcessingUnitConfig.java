/*
 * Stand-in for the data grid platform's deployment description (served by no registry): what a
 * processing-unit or space deployment asks of the grid.
 */
package org.openspaces.admin.pu.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deployment writes these package-private fields directly. instances defaults to 1, and a limit of
 * 0 per VM or per machine means no limit to ProcessingUnit.canPlace.
 */
public class ProcessingUnitConfig {

    String name;
    File archive;
    String clusterSchema;
    int instances = 1;
    int partitions;
    int backups;
    boolean requiresIsolation;
    int maxInstancesPerVM;
    int maxInstancesPerMachine;
    final Set<String> zones = new LinkedHashSet<>();
    final List<String> primaryZones = new ArrayList<>();
    final Map<String, Integer> maxInstancesPerZone = new HashMap<>();
    final Map<String, String> contextProperties = new HashMap<>();

    public String getName() {
        return name;
    }

    public File getArchive() {
        return archive;
    }

    /**
     * The space the unit holds, null for a stateless unit.
     */
    public String getSpaceName() {
        return contextProperties.get("space.name");
    }

    public String getClusterSchema() {
        return clusterSchema;
    }

    public int getInstances() {
        return instances;
    }

    public int getPartitions() {
        return partitions;
    }

    public int getBackups() {
        return backups;
    }

    public boolean isRequiresIsolation() {
        return requiresIsolation;
    }

    public int getMaxInstancesPerVM() {
        return maxInstancesPerVM;
    }

    public int getMaxInstancesPerMachine() {
        return maxInstancesPerMachine;
    }

    public Set<String> getZones() {
        return zones;
    }

    public List<String> getPrimaryZones() {
        return primaryZones;
    }

    public Map<String, Integer> getMaxInstancesPerZone() {
        return maxInstancesPerZone;
    }

    public Map<String, String> getContextProperties() {
        return contextProperties;
    }
}
