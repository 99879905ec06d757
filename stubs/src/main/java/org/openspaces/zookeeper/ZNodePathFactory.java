/*
 * Stand-in for the data grid platform's ZooKeeper path naming (served by no registry).
 */
package org.openspaces.zookeeper;

public class ZNodePathFactory {

    /**
     * The node of one component of one instance of a processing unit.
     */
    public static String processingUnit(String puName, String component, int instanceId) {
        return "/pus/" + puName + "/" + component + "/" + instanceId;
    }
}
