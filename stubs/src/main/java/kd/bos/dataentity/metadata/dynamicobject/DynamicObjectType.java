/*
 * Stand-in for the host platform's dynamic object type: the name, table and typed properties of an
 * entity, an entry or a multi-select row, read from the metadata files by EntityMetadataCache.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The shape of a DynamicObject. Property kinds: text, long, int, decimal, date, bool, ref (a
 * reference to another entity), mref (multi-select rows) and entry (entry rows).
 */
public class DynamicObjectType {

    private final String name;
    private final String table;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    /**
     * The table the rows of this type are stored in.
     */
    public String getTable() {
        return table;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public Property addProperty(String propertyName, String kind, String refEntity, boolean required,
            String alias, DynamicObjectType itemType) {
        Property property = new Property(propertyName, kind, refEntity, required, alias, itemType);
        properties.add(property);
        return property;
    }

    /**
     * The property of that name, or null.
     */
    public Property findProperty(String propertyName) {
        return (Property) properties.get(propertyName);
    }

    /**
     * The property of that name; an unknown name throws, as a misspelt field should.
     */
    public Property property(String propertyName) {
        Property property = findProperty(propertyName);
        if (property == null) {
            throw new IllegalArgumentException("Unknown property '" + propertyName + "' of " + name);
        }
        return property;
    }

    /**
     * One typed property.
     */
    public static class Property implements IDataEntityProperty {

        private final String name;
        private final String kind;
        private final String refEntity;
        private final boolean required;
        private final String alias;
        private final DynamicObjectType itemType;

        Property(String name, String kind, String refEntity, boolean required, String alias,
                DynamicObjectType itemType) {
            this.name = name;
            this.kind = kind;
            this.refEntity = refEntity;
            this.required = required;
            this.alias = alias;
            this.itemType = itemType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAlias() {
            return alias;
        }

        public String getKey() {
            return name.toLowerCase(Locale.ROOT);
        }

        public String getKind() {
            return kind;
        }

        /**
         * The referenced entity of a ref, or the selected entity of an mref.
         */
        public String getRefEntity() {
            return refEntity;
        }

        public boolean isRequired() {
            return required;
        }

        /**
         * The row type of an entry or mref property.
         */
        public DynamicObjectType getItemType() {
            return itemType;
        }

        public boolean isRef() {
            return "ref".equals(kind);
        }

        public boolean isCollection() {
            return itemType != null;
        }
    }
}
