/* Stand-in for the host platform's permission utilities: turns a filter-grid condition into a QFilter. */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Permission helpers. */
public final class PermCommonUtil {

    private PermCommonUtil() {
    }

    /**
     * Reads the stand-in's condition list, {@code [{"fieldName":"adminorg.id","compareType":"=","value":5}, ...]},
     * into one QFilter with the rows and-ed; null for blank or empty text. The entity type is not used.
     */
    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType type, String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONArray rows = JSON.parseArray(json);
        QFilter result = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            QFilter filter = new QFilter(row.getString("fieldName"), row.getString("compareType"), row.get("value"));
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }
}
