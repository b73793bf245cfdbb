/* Stand-in for the salary base platform's list utilities. */
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.orm.util.CollectionUtils;

/** Null-safe list checks. */
public final class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(List<?> list) {
        return CollectionUtils.isEmpty(list);
    }
}
