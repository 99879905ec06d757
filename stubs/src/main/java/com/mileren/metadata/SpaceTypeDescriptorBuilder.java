/*
 * Stand-in for the data grid platform's type metadata builder (served by no registry).
 */
package com.mileren.metadata;

import com.mileren.document.SpaceDocument;
import com.mileren.metadata.index.SpaceIndexType;

import java.util.ArrayList;
import java.util.List;

public class SpaceTypeDescriptorBuilder {

    private final String typeName;
    private final List<SpacePropertyDescriptor> fixedProperties = new ArrayList<>();
    private String idPropertyName;
    private boolean autoGenerateId;
    private Class<? extends SpaceDocument> documentWrapperClass = SpaceDocument.class;

    public SpaceTypeDescriptorBuilder(String typeName) {
        this.typeName = typeName;
    }

    public SpaceTypeDescriptorBuilder addFixedProperty(String name, Class<?> type) {
        fixedProperties.add(new FixedProperty(name, type));
        return this;
    }

    public SpaceTypeDescriptorBuilder idProperty(String name, boolean autoGenerate) {
        this.idPropertyName = name;
        this.autoGenerateId = autoGenerate;
        return this;
    }

    /**
     * Every query is answered by a scan, so the index type changes nothing here.
     */
    public SpaceTypeDescriptorBuilder idProperty(String name, boolean autoGenerate, SpaceIndexType indexType) {
        return idProperty(name, autoGenerate);
    }

    public SpaceTypeDescriptorBuilder documentWrapperClass(Class<? extends SpaceDocument> documentWrapperClass) {
        this.documentWrapperClass = documentWrapperClass;
        return this;
    }

    public SpaceTypeDescriptor create() {
        return new SpaceTypeDescriptor(typeName, new ArrayList<>(fixedProperties), idPropertyName, autoGenerateId,
                documentWrapperClass);
    }

    private static class FixedProperty implements SpacePropertyDescriptor {
        private final String name;
        private final Class<?> type;

        FixedProperty(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public String getTypeName() {
            return type.getName();
        }
    }
}
