/*
 * Exposes one space type as a Calcite table whose rows are Object arrays. Calcite calls getRowType
 * to learn the columns, which are built once and cached: properties come from the custom
 * descriptor list when it is non-null, otherwise from the type descriptor's fixed properties, and
 * properties whose Java class fails isSupportedType are dropped. The same pass records the routing
 * property name. For planning, toRel turns the table into an InsightEdgeTableScan in the
 * InsightEdgeRel convention, while asQueryable hands out an InsightEdgeQueryable over this table.
 * The getters expose the space, schema and driver properties to those consumers.
 */
package com.mileren.jdbc;

import com.mileren.jdbc.rel.InsightEdgeRel;
import com.mileren.jdbc.rel.InsightEdgeTableScan;
import com.mileren.metadata.SpacePropertyDescriptor;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.torvelio.kernel.CommonsLangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.calcite.adapter.java.AbstractQueryableTable;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.linq4j.Queryable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Pair;
import org.openspaces.core.GigaSpace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightEdgeTable extends AbstractQueryableTable implements TranslatableTable {

    private static final Logger LOG = LoggerFactory.getLogger(InsightEdgeTable.class);

    private final String name;
    private final GigaSpace space;
    private final String spaceTypeName;
    private final InsightEdgeSchema schema;
    private final SpaceTypeDescriptor typeDescriptor;
    private final Collection<SpacePropertyDescriptor> customPropertyDescriptors;
    /**
     * Set once the first getRowType call finishes, even when it failed, so the row type is never
     * rebuilt.
     */
    private boolean metadataInitialized;
    /**
     * Null until getRowType has run, and stays null if building it threw before the struct type
     * was created.
     */
    private RelDataType rowType;
    /**
     * Filled by the same getRowType pass, so it reads null before that call.
     */
    private String routingFieldName;

    public InsightEdgeTable(String name,
                            GigaSpace space,
                            SpaceTypeDescriptor typeDescriptor,
                            Collection<SpacePropertyDescriptor> customPropertyDescriptors,
                            InsightEdgeSchema schema) {
        // Tells the queryable base class that each element is an Object array, one slot per
        // column.
        super(Object[].class);
        this.name = name;
        this.space = space;
        this.spaceTypeName = typeDescriptor.getTypeName();
        this.schema = schema;
        this.typeDescriptor = typeDescriptor;
        this.customPropertyDescriptors = customPropertyDescriptors;
    }

    @Override
    public <T> Queryable<T> asQueryable(QueryProvider queryProvider, SchemaPlus schema, String tableName) {
        return new InsightEdgeQueryable<>(queryProvider, schema, this, tableName);
    }

    @Override
    public RelNode toRel(RelOptTable.ToRelContext context, RelOptTable relOptTable) {
        final RelOptCluster cluster = context.getCluster();
        // The scan is created with the InsightEdgeRel convention trait rather than a default one;
        // the final argument is passed as null.
        return new InsightEdgeTableScan(cluster, cluster.traitSetOf(InsightEdgeRel.CONVENTION),
                relOptTable, this, null);
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory typeFactory) {
        // The cached type is built with the first caller's typeFactory; factories passed on later
        // calls are ignored.
        if (!metadataInitialized) {
            try {
                LOG.debug("Looking for '{}' table row type", spaceTypeName);
                List<RelDataType> fieldTypes = new ArrayList<>();
                List<String> fieldNames = new ArrayList<>();

                // A non-null custom list wins even when it is empty, which yields a table with no
                // columns.
                if (customPropertyDescriptors != null) {
                    LOG.debug("Creating row type for table '{}' via custom type descriptor", spaceTypeName);
                    for (SpacePropertyDescriptor property : customPropertyDescriptors) {
                        addProperty(property, typeFactory, fieldNames, fieldTypes);
                    }
                } else {
                    LOG.debug("Creating row type for table '{}' via space type descriptor", spaceTypeName);
                    int propsNum = typeDescriptor.getNumOfFixedProperties();
                    for (int i = 0; i < propsNum; i++) {
                        // Column order follows fixed-property index order, from 0 up to
                        // getNumOfFixedProperties minus one.
                        addProperty(typeDescriptor.getFixedProperty(i), typeFactory, fieldNames, fieldTypes);
                    }
                }

                // Pair.zip matches names and types by position; addProperty appends to both lists
                // together, so they always have the same length.
                rowType = typeFactory.createStructType(Pair.zip(fieldNames, fieldTypes));
                LOG.debug("'{}' table row type is {}", spaceTypeName, rowType);
                routingFieldName = typeDescriptor.getRoutingPropertyName();
                LOG.debug("'{}' table routing field is '{}'", spaceTypeName, routingFieldName);
            } catch (Exception e) {
                LOG.error("Unable to find table row type", e);
            }

            metadataInitialized = true;
        }
        return rowType;
    }

    private void addProperty(SpacePropertyDescriptor property, RelDataTypeFactory typeFactory,
                             List<String> fieldNames, List<RelDataType> fieldTypes) {
        Class type = property.getType();
        // Unsupported properties are skipped without notice, so they never become columns of this
        // table.
        if (!isSupportedType(type))
            return;

        // Strings become nullable VARCHAR of length 65535; every other supported class goes
        // through Calcite's Java-type mapping.
        RelDataType fieldType = type == String.class
                ? typeFactory.createTypeWithNullability(typeFactory.createSqlType(SqlTypeName.VARCHAR, 65535), true)

                : typeFactory.createJavaType(type);

        fieldTypes.add(fieldType);
        fieldNames.add(property.getName());
    }

    private boolean isSupportedType(Class type) {
        // A class passes if the helper accepts it as a primitive or wrapper, or if its name starts
        // with java., so java.util.Date and java.math.BigDecimal pass on the prefix while a user
        // class in another package does not.
        return CommonsLangUtils.isPrimitiveOrWrapper(type)
                || type.getName().startsWith("java.");
    }

    public String getName() {
        return name;
    }

    public String getSpaceTypeName() {
        return spaceTypeName;
    }

    public GigaSpace getSpace() {
        return space;
    }

    public InsightEdgeSchema getSchema() {
        return schema;
    }

    public InsightEdgeDriverProps getInsightEdgeDriverProps() {
        return schema.getDriverProperties();
    }

    public String getRoutingFieldName() {
        return routingFieldName;
    }

    public SpaceTypeDescriptor getTypeDescriptor() {
        return typeDescriptor;
    }

    public int getNumOfColumns() {
        // Calling this before getRowType, or after it failed, throws NullPointerException because
        // rowType is still null.
        return rowType.getFieldCount();
    }

}
