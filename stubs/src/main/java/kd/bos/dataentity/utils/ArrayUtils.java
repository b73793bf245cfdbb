/* Stand-in for the host platform's array utilities. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

/** Null-safe array helpers. */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** A new array of a's component type holding a's elements, then b's. */
    public static Object[] addAll(Object[] a, Object[] b) {
        Object[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
