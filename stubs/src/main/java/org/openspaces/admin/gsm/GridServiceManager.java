/*
 * Stand-in for the data grid's manager (served by no registry): it deploys processing units,
 * keeping a copy of each archive in its deploy folder.
 */
package org.openspaces.admin.gsm;

import org.openspaces.admin.internal.admin.DefaultAdmin;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.config.ProcessingUnitConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Here deploy copies the archive into a local folder named after the file minus its extension,
 * then passes the config to the admin in this JVM, unlike the platform's remote manager.
 */
public class GridServiceManager {

    private final DefaultAdmin admin;
    private final Machine machine;
    private final File deployFolder;

    public GridServiceManager(DefaultAdmin admin, Machine machine, File deployFolder) {
        this.admin = admin;
        this.machine = machine;
        this.deployFolder = deployFolder;
    }

    public Machine getMachine() {
        return machine;
    }

    public ProcessingUnit deploy(ProcessingUnitConfig config) {
        if (config.getArchive() != null) {
            String name = config.getArchive().getName();
            File folder = new File(deployFolder, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            try {
                Files.createDirectories(folder.toPath());
                Files.copy(config.getArchive().toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return admin.deploy(config);
    }

    /**
     * Deletes the deploy folder of that name; false when there is none.
     */
    public boolean deleteResource(String name) {
        File folder = new File(deployFolder, name);
        File[] files = folder.listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            file.delete();
        }
        return folder.delete();
    }
}
