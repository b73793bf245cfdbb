/*
 * Stand-in for the salary base platform's cost settings.
 */
package kd.swc.hsbp.business.cost;

/**
 * Cost settings.
 */
public class CostHelper {

    private CostHelper() {
    }

    /**
     * Whether the cost accounting org is controlled: system property standin.costOrgControl,
     * default false.
     */
    public static boolean isEnableCostOrgControl() {
        return Boolean.getBoolean("standin.costOrgControl");
    }
}
