/*
 * Stand-in for the data grid platform's class, string and array helpers (served by no registry).
 */
package com.torvelio.kernel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.RandomStringUtils;

public class CommonsLangUtils {

    public static boolean isPrimitiveOrWrapper(Class<?> type) {
        return ClassUtils.isPrimitiveOrWrapper(type);
    }

    public static String random(int count, String chars) {
        return RandomStringUtils.random(count, chars);
    }

    public static Object[] mergeArrays(Object[] first, Object[] second) {
        return ArrayUtils.addAll(first, second);
    }
}
