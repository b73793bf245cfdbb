/*
 * Stand-in for the host platform's entity type: a DynamicObjectType that can take extra simple
 * properties at run time.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.TextProp;

/**
 * The type of a main entity or of one of its entries.
 */
public class EntityType extends DynamicObjectType {

    public EntityType(String name, String table) {
        super(name, table);
    }

    /**
     * Adds a text property; a property marked dbIgnore gets no column.
     */
    public void registerSimpleProperty(TextProp textProp) {
        String alias = textProp.isDbIgnore() ? "" : "F" + textProp.getName().toUpperCase();
        addProperty(textProp.getName(), "text", null, false, alias, null);
    }
}
