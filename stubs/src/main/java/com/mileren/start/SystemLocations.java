/*
 * Stand-in for the data grid platform's product folders. The home folder is the one the system
 * property com.mileren.home names, or a new temporary folder; the work folder lies under it (served
 * by no registry).
 */
package com.mileren.start;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SystemLocations {

    private static SystemLocations instance;

    private final Path home;

    private SystemLocations(Path home) {
        this.home = home;
    }

    public static synchronized SystemLocations singleton() {
        if (instance == null) {
            String home = System.getProperty("com.mileren.home");
            try {
                instance = new SystemLocations(home != null ? Paths.get(home) : Files.createTempDirectory("mileren-home"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public Path home(String... parts) {
        return Paths.get(home.toString(), parts);
    }

    public Path work(String... parts) {
        return Paths.get(home.resolve("work").toString(), parts);
    }
}
