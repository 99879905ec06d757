/*
 * Calcite schema factory that wraps the model's operand map in driver properties and builds the
 * schema, which connects to the space as it is created.
 */
package com.mileren.jdbc;

import java.util.Map;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaFactory;
import org.apache.calcite.schema.SchemaPlus;

public class InsightEdgeSchemaFactory implements SchemaFactory{
    public Schema create(SchemaPlus parentSchema, String name, Map<String, Object> operand) {
        return new InsightEdgeSchema(new InsightEdgeDriverProps(operand));
    }
}
