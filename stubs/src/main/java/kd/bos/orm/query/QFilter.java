/*
 * Stand-in for the host platform's query filter. The store evaluates filters in Java on the loaded
 * objects; this is not a SQL translator. Operators: =, !=, >, <, >=, <=, in, not in (value a
 * Collection or an array). A property that is a number literal ("1") is that number; a reference
 * without ".id" compares its id; see Store.compare for how values compare.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;
import standin.Store;

/**
 * A condition "property cp value", with conditions and-ed or or-ed onto it, read left to right.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();
    private final List<Boolean> nestedIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /**
     * A filter from "a op b" text such as "1 = 2"; the files pass no parameters, so none are read.
     */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("\\s+", 3);
        return new QFilter(parts[0], parts[1], parts[2]);
    }

    public QFilter and(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(Boolean.FALSE);
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Whether the object passes this filter and the conditions joined to it.
     */
    public boolean test(DynamicObject object) {
        boolean result = testOwn(object);
        for (int i = 0; i < nested.size(); i++) {
            result = nestedIsAnd.get(i) ? result && nested.get(i).test(object) : result || nested.get(i).test(object);
        }
        return result;
    }

    private boolean testOwn(DynamicObject object) {
        Property reference = object.getDynamicObjectType().findProperty(property);
        Object left = property.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(property)
                : object.get(reference != null && reference.isRef() ? property + ".id" : property);
        switch (cp) {
            case "=":
                return Store.compare(left, value) == 0;
            case "!=":
                return Store.compare(left, value) != 0;
            case ">":
                return left != null && Store.compare(left, value) > 0;
            case "<":
                return left != null && Store.compare(left, value) < 0;
            case ">=":
                return left != null && Store.compare(left, value) >= 0;
            case "<=":
                return left != null && Store.compare(left, value) <= 0;
            case "in":
                return contains(left);
            case "not in":
                return !contains(left);
            default:
                throw new IllegalArgumentException("Unsupported operator " + cp);
        }
    }

    private boolean contains(Object left) {
        Collection<?> candidates = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        for (Object candidate : candidates) {
            if (Store.compare(left, candidate) == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (int i = 0; i < nested.size(); i++) {
            text.append(nestedIsAnd.get(i) ? " and " : " or ").append(nested.get(i));
        }
        return text.append(')').toString();
    }
}
