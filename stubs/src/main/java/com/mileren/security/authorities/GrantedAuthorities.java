/*
 * Stand-in for the data grid platform's privileges granted to a user, by name (served by no
 * registry).
 */
package com.mileren.security.authorities;

import java.util.Set;

public class GrantedAuthorities {

    private final Set<String> privileges;

    public GrantedAuthorities(Set<String> privileges) {
        this.privileges = privileges;
    }

    public boolean isGranted(Privilege privilege) {
        return privileges.contains(privilege.name());
    }
}
