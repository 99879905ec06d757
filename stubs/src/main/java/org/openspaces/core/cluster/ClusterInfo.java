/*
 * Stand-in for the data grid platform's cluster information of an instance (served by no
 * registry).
 */
package org.openspaces.core.cluster;

public class ClusterInfo {

    private final String schema;
    private final String name;
    private final Integer instanceId;

    public ClusterInfo(String schema, String name, Integer instanceId, Integer backupId) {
        this.schema = schema;
        this.name = name;
        this.instanceId = instanceId;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public Integer getInstanceId() {
        return instanceId;
    }
}
