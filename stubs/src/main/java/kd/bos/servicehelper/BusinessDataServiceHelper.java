/*
 * Stand-in for the host platform's business data service: loads records from the stand-in's store
 * and creates empty ones. Select-field texts are not used: whole records are returned.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * Loads and creates records.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String order) {
        return toArray(Store.load(entity, filters, order, 0, Long.MAX_VALUE));
    }

    /**
     * One page: from pageIndex * pageSize on, at most pageSize records.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String order,
            int pageIndex, int pageSize) {
        return toArray(Store.load(entity, filters, order, (long) pageIndex * pageSize, pageSize));
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Loads the referenced records behind the ids set on the objects and their rows.
     */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        for (DynamicObject object : objects) {
            for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                if (((Property) property).isRef()) {
                    object.getDynamicObject(property.getName());
                } else if (((Property) property).isCollection()) {
                    loadRefence(object.getDynamicObjectCollection(property.getName()).toArray(new DynamicObject[0]), null);
                }
            }
        }
    }

    private static DynamicObject[] toArray(List<DynamicObject> objects) {
        return objects.toArray(new DynamicObject[0]);
    }
}
