/*
 * Stand-in for the data grid platform's security manager: it checks a user's password and grants
 * the privileges the properties name (served by no registry).
 */
package com.mileren.security;

import com.mileren.security.authorities.GrantedAuthorities;
import com.mileren.security.directory.User;

import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

public class SecurityManager {

    private final Properties properties;

    public SecurityManager(Properties properties) {
        this.properties = properties;
    }

    public Authentication authenticate(User user) throws AuthenticationException {
        String password = properties.getProperty("users." + user.getUsername() + ".password");
        if (password == null || !password.equals(user.getPassword())) {
            throw new AuthenticationException("Authentication failed for user " + user.getUsername());
        }
        Set<String> privileges = Arrays.stream(properties.getProperty("users." + user.getUsername() + ".privileges", "").split(","))
                .map(String::trim).filter(p -> !p.isEmpty()).collect(Collectors.toSet());
        return new Authentication(new GrantedAuthorities(privileges));
    }

    public void close() {
        properties.clear();
    }
}
