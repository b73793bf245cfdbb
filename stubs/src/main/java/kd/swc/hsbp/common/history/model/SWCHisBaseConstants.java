/*
 * Stand-in for the salary base platform's history constants.
 */
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

/**
 * Data statuses of versioned base data.
 */
public class SWCHisBaseConstants {

    private SWCHisBaseConstants() {
    }

    /**
     * The data statuses that are not valid.
     */
    public static List<String> getInValidStatus() {
        return Arrays.asList("-1", "-2");
    }
}
