/*
 * Registers a Calcite-based JDBC driver under the "jdbc:insightedge:" prefix and supplies its own
 * model handler and driver version details. connect lets the Calcite driver open the connection
 * first and wraps the result in InsightEdgeConnection. When the connection property
 * enableContextClassLoaderProtection is "true", it returns a dynamic Connection proxy around that
 * wrapper instead.
 */
package com.mileren.jdbc;

import com.mileren.internal.version.PlatformVersion;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.calcite.avatica.DriverVersion;
import org.apache.calcite.avatica.Handler;
import org.apache.calcite.jdbc.InsightEdgeModelHandler;

public class Driver extends org.apache.calcite.jdbc.Driver {
    public static final String CONNECT_STRING_PREFIX = "jdbc:insightedge:";

    static {
        // Runs when the class is loaded, so loading this class is enough to make the
        // "jdbc:insightedge:" prefix usable through DriverManager.
        new Driver().register();
    }

    @Override
    protected String getConnectStringPrefix() {
        return CONNECT_STRING_PREFIX;
    }

    @Override
    protected Handler createHandler() {
        return new InsightEdgeModelHandler();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Connection connection = super.connect(url,info);
        // Under the JDBC contract the parent returns null for a URL it does not accept, so no
        // wrapping happens and DriverManager can try other drivers.
        if (connection == null){
            return null;
        }
        InsightEdgeConnection insightEdgeConnection = new InsightEdgeConnection(connection);
        // Boolean.parseBoolean yields false for a missing property or any value other than a
        // case-insensitive "true", so the proxy is off by default.
        boolean enableContextClassLoaderProtection = Boolean.parseBoolean(insightEdgeConnection.getProperties().getProperty("enableContextClassLoaderProtection"));
        //Create a wrapper that forwards all method calls to insightEdgeConnection
        //but which changes the context classloader on method invocation according to a flag.
        if(enableContextClassLoaderProtection) {
            // The proxy implements only Connection, so callers cannot cast the returned object to
            // InsightEdgeConnection when protection is on.
            return (Connection) Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), new Class[]{Connection.class}, new InsightEdgeConnectionInvocationHandler(insightEdgeConnection));
        }
        return insightEdgeConnection;
    }

    @Override
    protected DriverVersion createDriverVersion() {
        DriverVersion driverVersion = super.createDriverVersion();
        // Name and version strings come from PlatformVersion, and jdbcCompliant is kept from
        // Calcite's default. The same major and minor numbers serve as both driver and database
        // version.
        return new DriverVersion("InsightEdge JDBC Driver", //name
                PlatformVersion.getVersion(),//version
                "Mileren InsightEdge",//Company
                PlatformVersion.getVersion(),//product version
                driverVersion.jdbcCompliant,
                PlatformVersion.getInstance().getMajorVersion(),
                PlatformVersion.getInstance().getMinorVersion(),
                PlatformVersion.getInstance().getMajorVersion(),
                PlatformVersion.getInstance().getMinorVersion()
        );
    }
}
