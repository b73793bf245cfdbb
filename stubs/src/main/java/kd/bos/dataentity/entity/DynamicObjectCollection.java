/*
 * Stand-in for the host platform's collection of data entities: a list of DynamicObject that knows
 * its item type when it belongs to an object.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of an entry or multi-select property, or a free list of objects.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;

    /**
     * A free collection with no item type.
     */
    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }
}
