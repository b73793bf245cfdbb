/*
 * Stand-in for the host platform's main entity type: the entity's own type with its entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of an entity, named by its entity number.
 */
public class MainEntityType extends EntityType {

    public MainEntityType(String name, String table) {
        super(name, table);
    }

    /**
     * The property of that name, or null when the entity has none.
     */
    public IDataEntityProperty getProperty(String propertyName) {
        return findProperty(propertyName);
    }

    /**
     * The main type and each entry type, by name.
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            DynamicObjectType itemType = ((Property) property).getItemType();
            if (itemType instanceof EntityType) {
                entities.put(property.getName(), (EntityType) itemType);
            }
        }
        return entities;
    }
}
