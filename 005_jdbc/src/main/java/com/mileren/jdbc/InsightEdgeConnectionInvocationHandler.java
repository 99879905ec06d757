package com.mileren.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards each connection call to the connection with the driver's class loader as the thread's
 * context class loader, and puts the caller's back afterwards, for hosts whose context class
 * loader cannot see the driver.
 */
public class InsightEdgeConnectionInvocationHandler implements InvocationHandler {

    private final InsightEdgeConnection connection;

    public InsightEdgeConnectionInvocationHandler(InsightEdgeConnection connection) {
        this.connection = connection;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader callers = thread.getContextClassLoader();
        thread.setContextClassLoader(InsightEdgeConnection.class.getClassLoader());
        try {
            return method.invoke(connection, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(callers);
        }
    }
}
