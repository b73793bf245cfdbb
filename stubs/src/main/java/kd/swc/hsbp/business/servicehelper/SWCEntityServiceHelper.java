/*
 * Stand-in for the salary base platform's entity service: the select text naming every property.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import kd.bos.entity.EntityMetadataCache;

/**
 * Entity information.
 */
public class SWCEntityServiceHelper {

    private SWCEntityServiceHelper() {
    }

    /**
     * "id", then the fields in file order, then the entry names, joined with ",".
     */
    public static String getSelectProperties(String entityName) {
        List<String> fields = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            ("entry".equals(((Property) property).getKind()) ? entries : fields).add(property.getName());
        }
        fields.addAll(entries);
        return String.join(",", fields);
    }
}
