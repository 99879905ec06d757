/*
 * Stand-in for the data grid platform's grid privileges (served by no registry).
 */
package com.mileren.security.authorities;

public class GridAuthority {

    public enum GridPrivilege implements Privilege {
        MANAGE_GRID,
        MANAGE_PU,
        PROVISION_PU
    }
}
