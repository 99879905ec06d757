/*
 * Stand-in for the data grid platform's user credentials (served by no registry).
 */
package com.mileren.security.directory;

public class User {

    private final String username;
    private final String password;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
