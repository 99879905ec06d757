/*
 * Stand-in for a container of the data grid (served by no registry): it hosts processing-unit
 * instances inside this JVM. Its transport is a real thread pool, on which the instances it hosts
 * are started and stopped, and a real listening socket.
 */
package org.openspaces.admin.gsc;

import org.openspaces.admin.internal.admin.DefaultAdmin;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.pu.ProcessingUnitInstance;
import org.openspaces.admin.transport.TransportDetails;
import org.openspaces.admin.transport.TransportStatistics;
import org.openspaces.admin.vm.VirtualMachine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * In this stub a container is an object in the caller's JVM that runs its instances on its own
 * thread pool, whereas the platform's container is a separate process. Here kill and restart stop
 * the instances and place them again at once by calling the admin's provision under the admin's
 * lock.
 */
public class GridServiceContainer {

    private final DefaultAdmin admin;
    private final String id;
    private final Machine machine;
    private final List<String> zones;
    private final List<ProcessingUnitInstance> instances = new ArrayList<>();
    private final VirtualMachine virtualMachine = new VirtualMachine(this);
    private ThreadPoolExecutor transport;
    private ServerSocket socket;

    public GridServiceContainer(DefaultAdmin admin, String id, Machine machine, String zone) {
        this.admin = admin;
        this.id = id;
        this.machine = machine;
        this.zones = zone == null ? Collections.emptyList() : Collections.singletonList(zone);
        open();
    }

    private void open() {
        transport = new ThreadPoolExecutor(1, 8, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        try {
            socket = new ServerSocket(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getId() {
        return id;
    }

    public Machine getMachine() {
        return machine;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public List<String> getZones() {
        return zones;
    }

    public ProcessingUnitInstance[] getProcessingUnitInstances() {
        synchronized (admin) {
            return instances.toArray(new ProcessingUnitInstance[0]);
        }
    }

    /**
     * Runs an instance's start or stop on this container's transport and waits for it.
     */
    public void run(Runnable work) {
        try {
            transport.submit(work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    public void add(ProcessingUnitInstance instance) {
        instances.add(instance);
    }

    public void remove(ProcessingUnitInstance instance) {
        instances.remove(instance);
    }

    /**
     * Stops the container; its instances are placed again on the containers left.
     */
    public void kill() {
        synchronized (admin) {
            stopInstances();
            close();
            admin.removeContainer(this);
            admin.provision();
        }
    }

    /**
     * Stops the container's instances and starts it anew, then places instances again.
     */
    public void restart() {
        synchronized (admin) {
            stopInstances();
            close();
            open();
            admin.provision();
        }
    }

    private void stopInstances() {
        new ArrayList<>(instances).forEach(ProcessingUnitInstance::stop);
    }

    private void close() {
        transport.shutdown();
        try {
            socket.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * These details come from this JVM's own socket and pool, not from a remote process.
     */
    public TransportDetails getTransportDetails() {
        return new TransportDetails(machine.getHostAddress(), machine.getHostName(), socket.getInetAddress().getHostAddress(),
                socket.getLocalPort(), transport.getCorePoolSize(), transport.getMaximumPoolSize(), false);
    }

    public TransportStatistics getTransportStatistics() {
        return new TransportStatistics(System.currentTimeMillis(), transport.getCompletedTaskCount(), transport.getActiveCount(),
                transport.getMaximumPoolSize(), transport.getQueue().size());
    }
}
