/*
 * Stand-in for the data grid platform's empty credentials (served by no registry).
 */
package com.mileren.security.directory;

public class EmptyCredentialsProvider implements CredentialsProvider {

    private static final EmptyCredentialsProvider INSTANCE = new EmptyCredentialsProvider();

    public static EmptyCredentialsProvider get() {
        return INSTANCE;
    }
}
