/*
 * Stand-in for the data grid platform's executor remoting (served by no registry). A proxy sends
 * each call to the service exported under its interface in the named space; arguments and results
 * are copied by serialization, as they would be when they cross the network.
 */
package org.openspaces.remoting;

import com.mileren.SpaceRuntimeException;
import org.openspaces.core.GigaSpace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutorRemotingProxyConfigurer<T> {

    private static final Map<String, Map<Class<?>, Object>> EXPORTED = new ConcurrentHashMap<>();

    private final GigaSpace gigaSpace;
    private final Class<T> serviceInterface;

    public ExecutorRemotingProxyConfigurer(GigaSpace gigaSpace, Class<T> serviceInterface) {
        this.gigaSpace = gigaSpace;
        this.serviceInterface = serviceInterface;
    }

    /**
     * What the processing unit does for a remoting service: makes it callable through the space.
     */
    public static <S> void export(GigaSpace gigaSpace, Class<S> serviceInterface, S service) {
        EXPORTED.computeIfAbsent(gigaSpace.getSpaceName(), name -> new ConcurrentHashMap<>()).put(serviceInterface, service);
    }

    public T proxy() {
        Object proxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[]{serviceInterface}, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            Object service = EXPORTED.getOrDefault(gigaSpace.getSpaceName(), Map.of()).get(serviceInterface);
            if (service == null) {
                throw new SpaceRuntimeException("no " + serviceInterface.getName() + " service in space " + gigaSpace.getSpaceName());
            }
            try {
                return copy(method.invoke(service, (Object[]) copy(args)));
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        return serviceInterface.cast(proxy);
    }

    private static Object copy(Object value) throws IOException, ClassNotFoundException {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }
}
