/*
 * Stand-in only (the host's part, not a host API): loads seed records from JSON text through the
 * store's normal save. Shape: {"entity": [{"id": 1, "field": value, "entryname": [{...}],
 * "mreffield": [ids]}]}; dates are "yyyy-MM-dd", references are given by id.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.Resources;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.EntityMetadataCache;

/**
 * Seeds the store.
 */
public final class Seeds {

    private Seeds() {
    }

    /**
     * Loads the seed JSON found on the classpath at that path.
     */
    public static void loadResource(String path) {
        try {
            load(Resources.toString(Resources.getResource(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed " + path, e);
        }
    }

    public static void load(String json) {
        JSONObject seed = JSON.parseObject(json);
        for (String entity : seed.keySet()) {
            List<DynamicObject> objects = new ArrayList<>();
            for (Object record : seed.getJSONArray(entity)) {
                objects.add(toObject(EntityMetadataCache.getDataEntityType(entity), (JSONObject) record));
            }
            Store.save(objects.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject record) {
        DynamicObject object = new DynamicObject(type);
        for (String name : record.keySet()) {
            Property property = type.findProperty(name);
            if (property == null || !property.isCollection()) {
                object.set(name, record.get(name));
                continue;
            }
            for (Object row : (JSONArray) record.get(name)) {
                JSONObject rowRecord = row instanceof JSONObject ? (JSONObject) row : new JSONObject();
                if (!(row instanceof JSONObject)) {
                    rowRecord.put("fbasedataid", row);
                }
                object.getDynamicObjectCollection(name).add(toObject(property.getItemType(), rowRecord));
            }
        }
        return object;
    }
}
