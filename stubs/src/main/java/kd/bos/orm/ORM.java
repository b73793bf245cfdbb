/*
 * Stand-in for the host platform's ORM entry point: id generation.
 */
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

/**
 * Generates primary keys.
 */
public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /**
     * A new id, unique and well above any seeded id.
     */
    public long genLongId(DynamicObjectType type) {
        return Store.newId();
    }
}
