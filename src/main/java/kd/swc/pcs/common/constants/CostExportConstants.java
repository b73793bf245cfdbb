/*
 * Shared sizes for cost configuration export and update batches.
 */
package kd.swc.pcs.common.constants;

public class CostExportConstants {

    /**
     * Number of records handed to one update call when a loaded page is partitioned.
     */
    public static final int PAGE_SIZE = 1000;
}
