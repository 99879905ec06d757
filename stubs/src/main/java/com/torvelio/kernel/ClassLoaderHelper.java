/*
 * Stand-in for the data grid platform's class loading helper (served by no registry).
 */
package com.torvelio.kernel;

import org.apache.commons.lang3.ClassUtils;

public class ClassLoaderHelper {

    /**
     * Loads a class by name, primitives such as "int" included.
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return ClassUtils.getClass(Thread.currentThread().getContextClassLoader(), className);
    }
}
