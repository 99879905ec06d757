/*
 * Stand-in for the data grid platform's credentials a call carries (served by no registry).
 */
package com.mileren.security.directory;

public interface CredentialsProvider {
}
