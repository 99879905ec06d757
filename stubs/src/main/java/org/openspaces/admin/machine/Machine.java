/*
 * Stand-in for a host of the data grid (served by no registry): this machine, whose operating
 * system figures are read from java.lang.management and /etc/os-release.
 */
package org.openspaces.admin.machine;

import org.openspaces.admin.gsc.GridServiceContainer;
import org.openspaces.admin.internal.admin.DefaultAdmin;
import org.openspaces.admin.os.OperatingSystemDetails;
import org.openspaces.admin.os.OperatingSystemStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Reports the JVM's own host, found through InetAddress.getLocalHost, with figures read locally
 * from the OS MXBean and /etc/os-release. Unlike the real Admin API, which starts a separate JVM
 * for a container, startGridServiceContainer ignores the memory and VM arguments and only
 * registers an in-process container; timeDelta is fixed at 0.
 */
public class Machine {

    private final DefaultAdmin admin;
    private final String hostName;
    private final String hostAddress;

    public Machine(DefaultAdmin admin) {
        this.admin = admin;
        try {
            InetAddress local = InetAddress.getLocalHost();
            this.hostName = local.getHostName();
            this.hostAddress = local.getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public GridServiceContainer startGridServiceContainer(String memory, String zone, List<String> vmArguments) {
        return admin.startContainer(this, zone);
    }

    public GridServiceContainer[] getGridServiceContainers() {
        return Arrays.stream(admin.getGridServiceContainers().getContainers())
                .filter(container -> container.getMachine() == this).toArray(GridServiceContainer[]::new);
    }

    public OperatingSystemDetails getOperatingSystemDetails() {
        com.sun.management.OperatingSystemMXBean os = os();
        Properties release = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get("/etc/os-release"))) {
            release.load(in);
        } catch (IOException e) {
            // no release file: the vendor fields stay empty
        }
        // the admin runs on this machine, so the two clocks agree
        return new OperatingSystemDetails(hostName, os.getName(), 0, System.currentTimeMillis(), os.getArch(),
                os.getVersion(), os.getAvailableProcessors(), os.getTotalSwapSpaceSize(), os.getTotalMemorySize(),
                hostName, hostAddress, unquote(release.getProperty("ID")), unquote(release.getProperty("VERSION_CODENAME")),
                unquote(release.getProperty("NAME")), unquote(release.getProperty("VERSION_ID")));
    }

    public OperatingSystemStatistics getOperatingSystemStatistics() {
        com.sun.management.OperatingSystemMXBean os = os();
        long total = os.getTotalMemorySize();
        long free = os.getFreeMemorySize();
        return new OperatingSystemStatistics(System.currentTimeMillis(), System.currentTimeMillis(), os.getFreeSwapSpaceSize(),
                free, free, total == 0 ? 0 : (total - free) * 100.0 / total, Math.max(0, os.getCpuLoad()) * 100, total - free);
    }

    private static com.sun.management.OperatingSystemMXBean os() {
        return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }

    private static String unquote(String value) {
        return value == null ? null : value.replace("\"", "");
    }
}
