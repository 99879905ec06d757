/*
 * Stand-in for the data grid platform's number arithmetic for JDBC results. The result has the
 * class the name gives (served by no registry).
 */
package com.torvelio.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

public class NumberUtil {

    public static Number add(Number a, Number b, String className) {
        return convert(toBigDecimal(a).add(toBigDecimal(b)), className);
    }

    public static Number divide(Number a, Number b, String className) {
        return convert(toBigDecimal(a).divide(toBigDecimal(b), MathContext.DECIMAL64), className);
    }

    private static BigDecimal toBigDecimal(Number n) {
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    private static Number convert(BigDecimal value, String className) {
        switch (className) {
            case "java.lang.Integer":
            case "int":
                return value.intValue();
            case "java.lang.Long":
            case "long":
                return value.longValue();
            case "java.lang.Short":
            case "short":
                return value.shortValue();
            case "java.lang.Byte":
            case "byte":
                return value.byteValue();
            case "java.lang.Float":
            case "float":
                return value.floatValue();
            case "java.lang.Double":
            case "double":
                return value.doubleValue();
            case "java.math.BigInteger":
                return value.toBigInteger();
            default:
                return value;
        }
    }
}
