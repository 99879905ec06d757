package com.mileren.jdbc;

import com.mileren.metadata.SpaceTypeDescriptorBuilder;
import org.junit.jupiter.api.Test;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calcite finds its query compiler once per JVM through the thread's context class loader, so
 * this runs in a JVM of its own (see the pom) before anything else has planned a query.
 */
class ContextClassLoaderProtectionTest {

    @Test
    void protectedConnectionsRunWhateverTheCallersContextClassLoader() throws Exception {
        new GigaSpaceConfigurer(new UrlSpaceConfigurer("/./jdbc-loader")).create().getTypeManager()
                .registerTypeDescriptor(new SpaceTypeDescriptorBuilder("Item").idProperty("id", false).addFixedProperty("id", Integer.class).create());
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // a context class loader that sees neither the driver nor the compiler
        ClassLoader foreign = new URLClassLoader(new URL[0], ClassLoader.getPlatformClassLoader());
        try (Connection plain = DriverManager.getConnection("jdbc:insightedge:spaceName=jdbc-loader");
             Connection protectedConnection = DriverManager.getConnection("jdbc:insightedge:spaceName=jdbc-loader;enableContextClassLoaderProtection=true")) {
            thread.setContextClassLoader(foreign);
            assertThrows(SQLException.class, () -> plain.prepareStatement("SELECT COUNT(*) FROM \"Item\""));
            ResultSet count = protectedConnection.prepareStatement("SELECT COUNT(*) FROM \"Item\"").executeQuery();
            assertTrue(count.next());
            assertEquals(0, count.getLong(1));
            assertEquals(foreign, thread.getContextClassLoader());
        } finally {
            thread.setContextClassLoader(original);
        }
    }
}
