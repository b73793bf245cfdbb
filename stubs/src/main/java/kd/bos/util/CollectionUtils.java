/* Stand-in for the host platform's collection utilities. */
package kd.bos.util;

import java.util.Collection;

/** Null-safe emptiness checks. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return kd.bos.orm.util.CollectionUtils.isEmpty(collection);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
