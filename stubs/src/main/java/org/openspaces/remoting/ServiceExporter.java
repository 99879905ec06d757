/*
 * Stand-in for the data grid platform's remoting service exporter (served by no registry): the
 * bean a processing unit declares to make its services callable through its space. Each service
 * is exported under every interface it implements.
 */
package org.openspaces.remoting;

import org.openspaces.core.GigaSpace;

import java.util.List;

public class ServiceExporter {

    public ServiceExporter(GigaSpace gigaSpace, List<Object> services) {
        for (Object service : services) {
            for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
                for (Class<?> serviceInterface : type.getInterfaces()) {
                    gigaSpace.getSpace().export(serviceInterface, service);
                }
            }
        }
    }
}
