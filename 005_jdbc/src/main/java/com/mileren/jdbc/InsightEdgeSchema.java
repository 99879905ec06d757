/*
 * Exposes each type registered in a space as a Calcite table. The constructor opens the space
 * connection at once, and getTableMap builds the tables lazily on first call and caches them. It
 * lists type names from the space admin runtime info, optionally loads an alternative column
 * schema from an XML document whose location comes from a space custom property, and registers
 * each type under several names. An AnalyticsXtreme config set before that first call can add a
 * CSV table of query stats; setting it later has no effect on the cached map.
 */
package com.mileren.jdbc;

import com.mileren.analytics_xtreme.AnalyticsXtremeConfiguration;
import com.mileren.internal.io.XmlUtils;
import com.mileren.jdbc.analytics_xtreme.AnalyticsXtremeTableQueryHelper;
import com.mileren.jdbc.csv.CsvTable;
import com.mileren.metadata.SpaceDocumentSupport;
import com.mileren.metadata.SpacePropertyDescriptor;
import com.mileren.metadata.SpaceTypeDescriptor;
import com.mileren.metadata.StorageType;
import com.torvelio.core.IJSpace;
import com.torvelio.core.admin.IRemoteJSpaceAdmin;
import com.torvelio.core.admin.SpaceRuntimeInfo;
import com.torvelio.kernel.ClassLoaderHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class InsightEdgeSchema extends AbstractSchema {
    public static final String ALT_SCHEMA_URL_SPACE_PROPERTY = "jdbc-alt-schema-url";
    private static final Logger LOG = LoggerFactory.getLogger(InsightEdgeSchema.class);

    private final InsightEdgeDriverProps insightEdgeDriverProps;
    private AnalyticsXtremeConfiguration axConfig;
    private GigaSpace space;
    private Map<String, Table> tableMap;

    /**
     * Connects to the space in the constructor, so a bad URL or bad credentials fail here; the
     * error is logged and rethrown unchanged.
     */
    public InsightEdgeSchema(InsightEdgeDriverProps insightEdgeDriverProps) {
        this.insightEdgeDriverProps = insightEdgeDriverProps;
        try {
            // Fills in the system class loader when the thread has none, so class loading during
            // connection setup still has a loader to use.
            if (Thread.currentThread().getContextClassLoader() == null) {
                Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
            }
            String spaceUrl = insightEdgeDriverProps.getSpaceUrl();
            if (spaceUrl == null) {
                spaceUrl = "jini://*/*/" + insightEdgeDriverProps.getSpaceName();
            }
            LOG.info("Initializing connection to space {}", spaceUrl);
            UrlSpaceConfigurer configurer = new UrlSpaceConfigurer(spaceUrl);
            // Credentials are only applied when a user is set; the password is passed as-is, null
            // included.
            if (insightEdgeDriverProps.getUser() != null) {
                configurer.credentials(insightEdgeDriverProps.getUser(), insightEdgeDriverProps.getPassword());
            }
            space = new GigaSpaceConfigurer(configurer).create();
            LOG.debug("Connection to space has been initialized");
        } catch (Exception e) {
            LOG.error("Error initializing connection", e);
            throw e;
        }
    }

    public static String trimPackage(String className) {
        // Keeps the text after the last dot: "com.a.Order" gives "Order", and a name with no dot
        // comes back whole because lastIndexOf returns -1.
        return className.substring(className.lastIndexOf(".") + 1, className.length());
    }

    @Override
    protected Map<String, Table> getTableMap() {
        if (tableMap == null) {
            LOG.debug("Looking for InsightEdge tables ...");
            List<String> spaceTypes = findSpaceRegisteredTypes();
            LOG.trace("Found [{}] space types", spaceTypes.size());

            Map<String, Collection<SpacePropertyDescriptor>> altSchema = getAltSchemaUrl()
                    .map(InsightEdgeSchema::loadAltSchema)
                    .orElse(Collections.emptyMap());
            // Set only once the types and the alternative schema are read, so a failure there is
            // retried by the next call.
            tableMap = new HashMap<>();

            // Each type is registered under its full name and the full name with dots turned into
            // underscores; the short name is added only when one type owns it. If "com.a.Order"
            // and "com.b.Order" both exist, "Order" is left unregistered and only "com.a.Order",
            // "com_a_Order", "com.b.Order" and "com_b_Order" resolve.
            for (Map.Entry<String, List<String>> entry : mapByShortName(spaceTypes).entrySet()) {
                for (String spaceTypeName : entry.getValue()) {
                    // The root Object type is skipped so it never appears as a table.
                    if (Object.class.getName().equals(spaceTypeName))
                        continue;

                    try {
                        SpaceTypeDescriptor typeDescriptor = getTypeDescriptor(spaceTypeName);
                        // Alt schema entries are keyed by full type name, so an XML table name
                        // must match it exactly; with no match this is null.
                        Collection<SpacePropertyDescriptor> customPropertiesDescriptors = altSchema.get(spaceTypeName);
                        registerType(spaceTypeName, typeDescriptor, customPropertiesDescriptors);
                        registerType(spaceTypeName.replace('.', '_'), typeDescriptor, customPropertiesDescriptors);
                        if (entry.getValue().size() == 1)
                            registerType(entry.getKey(), typeDescriptor, customPropertiesDescriptors);
                    } catch (Exception e) {
                        // A type whose descriptor lookup or registration fails is logged and
                        // skipped, so one bad type does not stop the others from loading.
                        LOG.warn("Couldn't get type descriptor from space for this type: " + spaceTypeName, e);
                    }
                }
            }
            if (axConfig != null && axConfig.isVerbose()) {
                // Added after the space types, so it replaces any space type registered under the
                // same name.
                tableMap.put("AnalyticsXtremeQueryStats",
                        new CsvTable(AnalyticsXtremeTableQueryHelper.initCsvFile().toFile()));
            }
        }
        return tableMap;
    }

    protected Optional<String> getAltSchemaUrl() {
        // Empty when the space proxy has no custom property by that name, in which case no
        // alternative schema is loaded.
        return Optional.ofNullable(space.getSpace().getDirectProxy().getProxySettings().getCustomProperties().getProperty(ALT_SCHEMA_URL_SPACE_PROPERTY));
    }

    /**
     * Reads each "table" child of the root element as a full type name mapped to its "column"
     * children, each a name and a class name. A repeated table name keeps the last one read.
     * Parser and IO errors become a RuntimeException, and an unknown column class throws
     * IllegalArgumentException from the descriptor; both escape getTableMap before the map is
     * cached.
     */
    private static Map<String, Collection<SpacePropertyDescriptor>> loadAltSchema(String uri) {
        Map<String, Collection<SpacePropertyDescriptor>> result = new HashMap<>();
        try {
            Document xmlDocument = XmlUtils.getDocumentBuilder().parse(uri);
            XmlUtils.forEachChild(xmlDocument.getDocumentElement(), "table", tableNode ->
                result.put(XmlUtils.getAttribute(tableNode, "name"), XmlUtils.mapChildren(tableNode, "column", columnNode ->
                    new JdbcPropertyDescriptor(XmlUtils.getAttribute(columnNode, "name"), XmlUtils.getAttribute(columnNode, "type"))
                ))
            );
            return result;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RuntimeException("Failed to load alternative jdbc schema from " + uri, e);
        }
    }

    protected SpaceTypeDescriptor getTypeDescriptor(String spaceTypeName) {
        return space.getTypeManager().getTypeDescriptor(spaceTypeName);
    }

    private void registerType(String name, SpaceTypeDescriptor typeDescriptor, Collection<SpacePropertyDescriptor> customPropertyDescriptors) {
        if (name.equals(typeDescriptor.getTypeName()))
            LOG.trace("Registering space type [{}]", name);
        else
            LOG.trace("Registering space type [{}] with alias [{}]", typeDescriptor.getTypeName(), name);
        // A later put under the same name replaces the earlier table, so when a type has no
        // package its full, underscore and short names coincide and one entry remains.
        tableMap.put(name, new InsightEdgeTable(name, this.space, typeDescriptor, customPropertyDescriptors, this));
    }

    /**
     * Any failure, errors included, is wrapped so getTableMap fails before caching and the next
     * call retries.
     */
    protected List<String> findSpaceRegisteredTypes() {
        try {
            IJSpace ijSpace = space.getSpace();
            IRemoteJSpaceAdmin admin = (IRemoteJSpaceAdmin) ijSpace.getAdmin();
            SpaceRuntimeInfo runtimeInfo = admin.getRuntimeInfo();
            List<String> types = runtimeInfo.m_ClassNames;
            LOG.debug("Found registered types in the space {}", types);
            return types;
        } catch (Throwable e) {
            throw new RuntimeException("Unable to find space registered types", e);
        }
    }

    /**
     * Groups full type names by short name, keeping input order inside each list; a list longer
     * than one marks a short name that two or more types share.
     */
    private Map<String, List<String>> mapByShortName(List<String> spaceTypes) {
        Map<String, List<String>> result = new HashMap<>();
        for (String spaceType : spaceTypes) {
            String shortName = trimPackage(spaceType);
            if( !result.containsKey(shortName)){
                result.put(shortName, new ArrayList<String>());
            }
            result.get(shortName).add(spaceType);
        }
        return result;
    }

    public InsightEdgeDriverProps getDriverProperties() {
        return insightEdgeDriverProps;
    }

    public AnalyticsXtremeConfiguration getAnalyticsXtremeConfig() {
        return axConfig;
    }

    public void setAnalyticsXtremeConfig(AnalyticsXtremeConfiguration config) {
        this.axConfig = config;
    }

    public GigaSpace getSpace() {
        return space;
    }

    public void setSpace(GigaSpace space) {
        this.space = space;
    }

    /**
     * Column descriptor built from the alternative XML schema; only name and type are supported,
     * and the other lookups throw UnsupportedOperationException.
     */
    private static class JdbcPropertyDescriptor implements SpacePropertyDescriptor {
        private final String name;
        private Class<?> type;

        private JdbcPropertyDescriptor(String name, String typeName) {
            this.name = name;
            try {
                // The class is resolved at once, so a bad type name fails while the schema loads
                // rather than when the column is first used.
                type = ClassLoaderHelper.loadClass(typeName);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Unsupported type '" + typeName + "'", e);
            }
        }

        @Override
        public String toString() {
            return name + ": " + type.getName();
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        public String getTypeName() {
            return type.getName();
        }

        public String getTypeDisplayName() {
            throw new UnsupportedOperationException();
        }

        public SpaceDocumentSupport getDocumentSupport() {
            throw new UnsupportedOperationException();
        }

        public StorageType getStorageType() {
            throw new UnsupportedOperationException();
        }

        public String getStorageAdapterName() {
            throw new UnsupportedOperationException();
        }
    }
}
