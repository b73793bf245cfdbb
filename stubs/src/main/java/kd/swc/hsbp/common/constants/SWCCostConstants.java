/*
 * Stand-in for the salary base platform's cost constants: the ids of the cost configuration source
 * types, one per configuration form.
 */
package kd.swc.hsbp.common.constants;

/**
 * Cost configuration source type ids.
 */
public class SWCCostConstants {

    public static final Long COST_TYPE_DEPT = 1010L;
    public static final Long COST_TYPE_ITEM = 1020L;
    public static final Long COST_TYPE_EMP = 1030L;
    public static final Long COST_TYPE_POST = 1040L;
    public static final Long COST_TYPE_SALARYFILE = 1050L;
    public static final Long COST_TYPE_SALARYFILEITEM = 1060L;
    public static final Long COST_TYPE_GROUP = 1070L;
    public static final Long COST_TYPE_JOB = 1080L;

    private SWCCostConstants() {
    }
}
