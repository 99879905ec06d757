/*
 * Stand-in for the data grid platform's type metadata (served by no registry): the fixed
 * properties of a type, its id and routing property and the document class its reads return.
 */
package com.mileren.metadata;

import com.mileren.document.SpaceDocument;

import java.io.Serializable;
import java.util.List;

public class SpaceTypeDescriptor implements Serializable {

    private final String typeName;
    private final List<SpacePropertyDescriptor> fixedProperties;
    private final String idPropertyName;
    private final boolean autoGenerateId;
    private final Class<? extends SpaceDocument> documentWrapperClass;

    SpaceTypeDescriptor(String typeName, List<SpacePropertyDescriptor> fixedProperties, String idPropertyName,
                        boolean autoGenerateId, Class<? extends SpaceDocument> documentWrapperClass) {
        this.typeName = typeName;
        this.fixedProperties = fixedProperties;
        this.idPropertyName = idPropertyName;
        this.autoGenerateId = autoGenerateId;
        this.documentWrapperClass = documentWrapperClass;
    }

    public String getTypeName() {
        return typeName;
    }

    public String[] getPropertiesNames() {
        return fixedProperties.stream().map(SpacePropertyDescriptor::getName).toArray(String[]::new);
    }

    public String[] getPropertiesTypes() {
        return fixedProperties.stream().map(SpacePropertyDescriptor::getTypeName).toArray(String[]::new);
    }

    public int getNumOfFixedProperties() {
        return fixedProperties.size();
    }

    public SpacePropertyDescriptor getFixedProperty(int index) {
        return fixedProperties.get(index);
    }

    public SpacePropertyDescriptor getFixedProperty(String name) {
        return fixedProperties.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public String getIdPropertyName() {
        return idPropertyName;
    }

    public boolean isAutoGenerateId() {
        return autoGenerateId;
    }

    /**
     * Entries are routed by their id, as no other routing property can be declared.
     */
    public String getRoutingPropertyName() {
        return idPropertyName;
    }

    public Class<? extends SpaceDocument> getDocumentWrapperClass() {
        return documentWrapperClass;
    }
}
