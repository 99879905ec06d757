/*
 * Stand-in for the data grid platform's conversion of a string to a value of a given class (served
 * by no registry).
 */
package com.mileren.internal.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class ObjectConverter {

    public static Object convert(String value, Class<?> type) throws SQLException {
        try {
            if (type == String.class || type == Object.class) {
                return value;
            }
            if (type == Integer.class || type == int.class) {
                return Integer.valueOf(value);
            }
            if (type == Long.class || type == long.class) {
                return Long.valueOf(value);
            }
            if (type == Short.class || type == short.class) {
                return Short.valueOf(value);
            }
            if (type == Byte.class || type == byte.class) {
                return Byte.valueOf(value);
            }
            if (type == Double.class || type == double.class) {
                return Double.valueOf(value);
            }
            if (type == Float.class || type == float.class) {
                return Float.valueOf(value);
            }
            if (type == Boolean.class || type == boolean.class) {
                return Boolean.valueOf(value);
            }
            if (type == Character.class || type == char.class) {
                return value.charAt(0);
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(value);
            }
            if (type == BigInteger.class) {
                return new BigInteger(value);
            }
            if (type == Timestamp.class) {
                return Timestamp.valueOf(value);
            }
            if (type == java.sql.Date.class) {
                return java.sql.Date.valueOf(value);
            }
            if (type == Instant.class) {
                return Instant.parse(value);
            }
            if (type == LocalDate.class) {
                return LocalDate.parse(value);
            }
            if (type == LocalDateTime.class) {
                return LocalDateTime.parse(value);
            }
        } catch (RuntimeException e) {
            throw new SQLException("Cannot convert '" + value + "' to " + type.getName(), e);
        }
        throw new SQLException("Cannot convert '" + value + "' to unsupported type " + type.getName());
    }
}
