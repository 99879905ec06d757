/*
 * Stand-in for the data grid platform's privilege (served by no registry).
 */
package com.mileren.security.authorities;

public interface Privilege {

    String name();
}
