/* Stand-in for the salary base platform's JSON utilities, over fastjson. */
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/** JSON writing. */
public final class SWCJSONUtils {

    private SWCJSONUtils() {
    }

    /** The object as JSON text. */
    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
