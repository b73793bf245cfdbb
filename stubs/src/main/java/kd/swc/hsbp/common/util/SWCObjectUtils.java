/* Stand-in for the salary base platform's object utilities. */
package kd.swc.hsbp.common.util;

import java.util.Collection;

/** Null-safe emptiness check. */
public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /** True for null and for an empty collection. */
    public static boolean isEmpty(Object value) {
        return value == null || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }
}
