/*
 * Stand-in for the data grid platform's authentication failure (served by no registry).
 */
package com.mileren.security;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
