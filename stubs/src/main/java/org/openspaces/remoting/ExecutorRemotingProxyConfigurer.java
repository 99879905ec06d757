/*
 * Stand-in for the data grid platform's executor remoting (served by no registry). A proxy sends
 * each call to the service exported under its interface in the space (see ServiceExporter);
 * arguments and results are copied by serialization, as they would be when they cross the network.
 */
package org.openspaces.remoting;

import com.mileren.SpaceRuntimeException;
import com.torvelio.core.IJSpace;
import org.openspaces.core.GigaSpace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class ExecutorRemotingProxyConfigurer<T> {

    private final GigaSpace gigaSpace;
    private final Class<T> serviceInterface;

    public ExecutorRemotingProxyConfigurer(GigaSpace gigaSpace, Class<T> serviceInterface) {
        this.gigaSpace = gigaSpace;
        this.serviceInterface = serviceInterface;
    }

    public T proxy() {
        Object proxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[]{serviceInterface}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            Object service = gigaSpace.getSpace().getService(serviceInterface);
            if (service == null) {
                throw new SpaceRuntimeException("No " + serviceInterface.getName() + " service in space " + gigaSpace.getSpaceName());
            }
            gigaSpace.getSpace().count("execute");
            try {
                return IJSpace.copyValue(method.invoke(service, (Object[]) IJSpace.copyValue(args)));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        return serviceInterface.cast(proxy);
    }
}
