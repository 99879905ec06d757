/*
 * Defines the logger name string for the JDBC package as a single shared constant.
 */
package com.mileren.jdbc;

public abstract class Constants {
    public static final String JDBC_LOGGER = "com.mileren.jdbc";
}
