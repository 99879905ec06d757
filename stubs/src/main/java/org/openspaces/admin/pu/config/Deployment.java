/*
 * Part of the stand-in for the data grid platform's deployment API (served by no registry): the
 * settings of processing-unit and space deployments.
 */
package org.openspaces.admin.pu.config;

import java.io.File;

/**
 * Chained setters fill one shared ProcessingUnitConfig and return the concrete builder. create
 * returns that same mutable object, so a setter called after create still changes it.
 */
public abstract class Deployment<D extends Deployment<D>> {

    protected final ProcessingUnitConfig config = new ProcessingUnitConfig();

    protected Deployment(String name, File archive) {
        config.name = name;
        config.archive = archive;
    }

    @SuppressWarnings("unchecked")
    private D self() {
        return (D) this;
    }

    public D name(String name) {
        config.name = name;
        return self();
    }

    public D partitioned(int partitions, int backups) {
        config.clusterSchema = "partitioned";
        config.partitions = partitions;
        config.backups = backups;
        return self();
    }

    public D replicated(boolean async, int instances) {
        config.clusterSchema = async ? "async_replicated" : "sync_replicated";
        return numberOfInstances(instances);
    }

    public D numberOfInstances(int instances) {
        config.instances = instances;
        return self();
    }

    public D requiresIsolation(boolean requiresIsolation) {
        config.requiresIsolation = requiresIsolation;
        return self();
    }

    public D addZone(String zone) {
        config.zones.add(zone);
        return self();
    }

    public D addPrimaryZone(String zone) {
        config.primaryZones.add(zone);
        return self();
    }

    public D maxInstancesPerZone(String zone, int max) {
        config.maxInstancesPerZone.put(zone, max);
        return self();
    }

    public D maxInstancesPerMachine(int max) {
        config.maxInstancesPerMachine = max;
        return self();
    }

    public D maxInstancesPerVM(int max) {
        config.maxInstancesPerVM = max;
        return self();
    }

    public D setContextProperty(String key, String value) {
        config.contextProperties.put(key, value);
        return self();
    }

    public ProcessingUnitConfig create() {
        return config;
    }
}
