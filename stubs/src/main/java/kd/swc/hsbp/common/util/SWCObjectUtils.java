/* Stand-in for the salary base platform's object utilities. */
package kd.swc.hsbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/** Null-safe emptiness check for any object. */
public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /** True for null, and for an empty collection, map, string or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }
}
