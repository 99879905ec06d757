/*
 * Stand-in for the data grid platform's result of an authentication (served by no registry).
 */
package com.mileren.security;

import com.mileren.security.authorities.GrantedAuthorities;

public class Authentication {

    private final GrantedAuthorities grantedAuthorities;

    public Authentication(GrantedAuthorities grantedAuthorities) {
        this.grantedAuthorities = grantedAuthorities;
    }

    public GrantedAuthorities getGrantedAuthorities() {
        return grantedAuthorities;
    }
}
