/*
 * Stand-in for the host platform's metadata cache. Each entity is described by a JSON file on the
 * classpath at metadata/<entity number>.json:
 *   {"table": "T_X", "pk": "long", "fields": {"f": "text", "r": "ref:other!", "m": "mref:other"},
 *    "entries": {"entryentity": {"table": "T_X_E", "fields": {...}}}}
 * Field types: text, long, int, decimal, date, bool, ref:<entity>, mref:<entity>; a trailing "!"
 * marks a field the save operation requires. Every entity has id, number and name; an entity
 * without a file has only those. Entry rows have id and seq; multi-select rows id and fbasedataid.
 * Properties keep the file's order.
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Entity types by entity number, read once from their metadata files.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, EntityMetadataCache::read);
    }

    private static MainEntityType read(String number) {
        JSONObject json = new JSONObject();
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + number + ".json")) {
            if (in != null) {
                json = JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8),
                        Feature.OrderedField);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the metadata of " + number, e);
        }
        String table = json.getString("table") == null ? "T_" + upper(number) : json.getString("table");
        MainEntityType type = new MainEntityType(number, table);
        type.addProperty("id", "text".equals(json.getString("pk")) ? "text" : "long", null, false, "FID", null);
        type.addProperty("number", "text", null, false, "FNUMBER", null);
        type.addProperty("name", "text", null, false, "FNAME", null);
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(entryName);
                String entryTable = entry.getString("table") == null ? table + "_" + upper(entryName) : entry.getString("table");
                EntityType entryType = new EntityType(entryName, entryTable);
                entryType.addProperty("id", "long", null, false, "FENTRYID", null);
                entryType.addProperty("seq", "int", null, false, "FSEQ", null);
                addFields(entryType, entry.getJSONObject("fields"));
                type.addProperty(entryName, "entry", null, false, "", entryType);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String spec = fields.getString(field);
            boolean required = spec.endsWith("!");
            spec = required ? spec.substring(0, spec.length() - 1) : spec;
            String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
            String refEntity = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
            if ("mref".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(field, type.getTable() + "_" + upper(field));
                rowType.addProperty("id", "long", null, false, "FPKID", null);
                rowType.addProperty("fbasedataid", "ref", refEntity, false, "FBASEDATAID", null);
                type.addProperty(field, kind, refEntity, required, "", rowType);
            } else {
                String alias = "F" + upper(field) + ("ref".equals(kind) ? "ID" : "");
                type.addProperty(field, kind, refEntity, required, alias, null);
            }
        }
    }

    private static String upper(String text) {
        return text.toUpperCase(Locale.ROOT);
    }
}
