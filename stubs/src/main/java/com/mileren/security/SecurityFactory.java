/*
 * Stand-in for the data grid platform's security factory. The security server is a properties file,
 * named by the system property com.gs.security.properties-file, that holds each user's password and
 * granted privileges: users.NAME.password=SECRET users.NAME.privileges=MANAGE_GRID,MONITOR_JVM
 * (served by no registry).
 */
package com.mileren.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SecurityFactory {

    public static Properties loadComponentSecurityProperties(String component, boolean required) throws IOException {
        Properties properties = new Properties();
        String file = System.getProperty("com.gs.security.properties-file");
        if (file == null) {
            throw new IOException("No security properties file for " + component + ": set com.gs.security.properties-file");
        }
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    public static SecurityManager createSecurityManager(Properties properties) {
        return new SecurityManager(properties);
    }
}
