package org.apache.calcite.jdbc;

import com.mileren.jdbc.InsightEdgeSchemaFactory;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.avatica.AvaticaConnection;
import org.apache.calcite.avatica.HandlerImpl;
import org.apache.calcite.schema.SchemaPlus;

/**
 * Gives each connection the schema of its space: named after the spaceName property, built by
 * InsightEdgeSchemaFactory from the connection's properties, and the connection's default schema.
 * It lives in Calcite's package to finish the connection's initialization as Calcite's own
 * handler does.
 */
public class InsightEdgeModelHandler extends HandlerImpl {

    @Override
    public void onConnectionInit(AvaticaConnection avaticaConnection) throws SQLException {
        CalciteConnectionImpl connection = (CalciteConnectionImpl) avaticaConnection;
        super.onConnectionInit(connection);
        String spaceName = connection.getProperties().getProperty("spaceName");
        if (spaceName == null) {
            throw new SQLException("The connection names no space: set the spaceName property");
        }
        Map<String, Object> operand = new HashMap<>();
        connection.getProperties().forEach((key, value) -> operand.put((String) key, value));
        SchemaPlus rootSchema = connection.getRootSchema();
        rootSchema.add(spaceName, new InsightEdgeSchemaFactory().create(rootSchema, spaceName, operand));
        connection.setSchema(spaceName);
        connection.init();
    }
}
