/*
 * Stand-in for the host platform's data entity: the values of one record, entry row or multi-select
 * row, typed by its DynamicObjectType. Property names ignore case. Getters take dotted paths
 * through references ("costadapter.coststru.id"): a reference followed by ".id" gives the stored id,
 * other steps load the referenced record from the store on first use and keep it, and a missing
 * step gives null (0, false or ZERO for the typed getters). "x_id" reads and writes the id of
 * reference x. An unknown property name throws.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

/**
 * One data entity.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObject> references = new HashMap<>();
    private boolean original;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            Property typed = (Property) property;
            if (typed.isCollection()) {
                values.put(typed.getKey(), new DynamicObjectCollection(typed.getItemType()));
            } else {
                values.put(typed.getKey(), Store.convert(null, typed.getKind()));
            }
        }
        if ("long".equals(type.property("id").getKind())) {
            values.put("id", 0L);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * The primary key value.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Stand-in only: marks a record read by a query of original values, whose references read as
     * their ids.
     */
    public void setOriginal(boolean original) {
        this.original = original;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            Property head = type.property(path.substring(0, dot));
            String rest = path.substring(dot + 1);
            if (!head.isRef()) {
                throw new IllegalArgumentException("Property '" + head.getName() + "' of " + type.getName() + " is no reference");
            }
            if ("id".equalsIgnoreCase(rest)) {
                return values.get(head.getKey());
            }
            DynamicObject reference = getDynamicObject(head.getName());
            return reference == null ? null : reference.get(rest);
        }
        Property property = referenceOfIdName(path);
        if (property != null) {
            return values.get(property.getKey());
        }
        property = type.property(path);
        if (property.isRef()) {
            return original ? values.get(property.getKey()) : getDynamicObject(path);
        }
        return values.get(property.getKey());
    }

    /**
     * Sets a value converted to the property's type. A reference takes a DynamicObject or an id.
     */
    public void set(String name, Object value) {
        Property property = referenceOfIdName(name);
        if (property == null) {
            property = type.property(name);
        }
        String key = property.getKey();
        if (property.isRef()) {
            references.remove(key);
            if (value instanceof DynamicObject) {
                references.put(key, (DynamicObject) value);
                value = ((DynamicObject) value).getPkValue();
            }
            String pkKind = EntityMetadataCache.getDataEntityType(property.getRefEntity()).property("id").getKind();
            values.put(key, Store.convert(value, pkKind));
        } else {
            values.put(key, Store.convert(value, property.getKind()));
        }
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Long number = (Long) Store.convert(value, "long");
        return number == null ? 0L : number;
    }

    public int getInt(String path) {
        Integer number = (Integer) Store.convert(get(path), "int");
        return number == null ? 0 : number;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(Store.convert(get(path), "bool"));
    }

    public BigDecimal getBigDecimal(String path) {
        return (BigDecimal) Store.convert(get(path), "decimal");
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            DynamicObject owner = getDynamicObject(path.substring(0, dot));
            return owner == null ? null : owner.getDynamicObject(path.substring(dot + 1));
        }
        Property property = type.property(path);
        String key = property.getKey();
        DynamicObject reference = references.get(key);
        Object id = values.get(key);
        if (reference == null && !Store.isEmptyId(id)) {
            reference = Store.loadById(property.getRefEntity(), id);
            if (reference != null) {
                references.put(key, reference);
            }
        }
        return reference;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * The reference x named by "x_id", or null when the name is not of that form.
     */
    private Property referenceOfIdName(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (!key.endsWith("_id") || type.findProperty(key) != null) {
            return null;
        }
        Property property = type.findProperty(key.substring(0, key.length() - 3));
        return property != null && property.isRef() ? property : null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
