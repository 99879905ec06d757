/*
 * Stand-in for the data grid platform's credentials of a user (served by no registry).
 */
package com.mileren.security.directory;

public class DefaultCredentialsProvider implements CredentialsProvider {

    private final User user;

    public DefaultCredentialsProvider(String username, String password) {
        this.user = new User(username, password);
    }

    @Override
    public User getUser() {
        return user;
    }
}
