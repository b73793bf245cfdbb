/*
 * Stand-in for the host platform's property collection of an entity type: the properties in
 * declaration order, looked up by name ignoring case.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of one entity type.
 */
public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    /**
     * The property of that name, or null.
     */
    public IDataEntityProperty get(String name) {
        return properties.get(name.toLowerCase(Locale.ROOT));
    }

    public void add(IDataEntityProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return properties.values().iterator();
    }
}
