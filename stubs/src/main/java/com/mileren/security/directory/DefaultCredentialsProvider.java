/*
 * Stand-in for the data grid platform's credentials of a user (served by no registry).
 */
package com.mileren.security.directory;

public class DefaultCredentialsProvider implements CredentialsProvider {

    public DefaultCredentialsProvider(String username, String password) {
    }
}
