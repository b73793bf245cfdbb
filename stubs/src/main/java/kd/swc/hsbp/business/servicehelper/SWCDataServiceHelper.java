/*
 * Stand-in for the salary base platform's data service of one entity, over the stand-in's store.
 * Select-field texts are not used: whole records are returned. The "original" queries return
 * records whose references read as their ids.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

/**
 * Queries and saves the records of one entity.
 */
public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String order) {
        return query(selectFields, filters, order, Integer.MAX_VALUE);
    }

    /**
     * At most top records.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String order, int top) {
        return Store.load(entityName, filters, order, 0, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters);
    }

    /**
     * The records with these primary keys.
     */
    public DynamicObject[] query(Object[] pkIds) {
        return query(null, new QFilter[] {new QFilter("id", "in", pkIds)});
    }

    /**
     * The first record the filters accept, or null.
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> objects = Store.load(entityName, filters, null, 0, 1);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public DynamicObject queryOne(Object pkId) {
        return queryOne(null, pkId);
    }

    public DynamicObject queryOne(String selectFields, Object pkId) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pkId)});
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        DynamicObject[] objects = query(selectFields, filters);
        for (DynamicObject object : objects) {
            object.setOriginal(true);
        }
        return objects;
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pkId) {
        DynamicObject[] objects = queryOriginalArray(selectFields, new QFilter[] {new QFilter("id", "=", pkId)});
        return objects.length == 0 ? null : objects[0];
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(queryOriginalArray(selectFields, filters)));
        return collection;
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject loadOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters);
    }

    public int count(QFilter[] filters) {
        return Store.load(entityName, filters, null, 0, Long.MAX_VALUE).size();
    }

    public boolean isExists(Object pkId) {
        return queryOne(pkId) != null;
    }

    public void save(DynamicObject[] objects) {
        Store.save(objects);
    }

    public void save(DynamicObjectCollection objects) {
        Store.save(objects.toArray(new DynamicObject[0]));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * An empty row of the named entry.
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        Property entry = EntityMetadataCache.getDataEntityType(entityName).property(entryName);
        return new DynamicObject(entry.getItemType());
    }
}
