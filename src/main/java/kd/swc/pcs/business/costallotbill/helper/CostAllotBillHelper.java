/*
 * Lookups for allocation bills (pcs_allotbill): the cost adapter a bill is built for, with the cost
 * structure and currency the bill takes from it.
 */
package kd.swc.pcs.business.costallotbill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Desc 分摊单帮助类
 */
public class CostAllotBillHelper {

    /**
     * 查询成本适配方案
     *
     * @param costAdapterId 成本适配方案id
     * @return the lcs_costadaption record, or null when there is none
     */
    public static DynamicObject queryAdapterObj(Long costAdapterId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("lcs_costadaption");
        return helper.queryOne("id,coststru,currency", costAdapterId);
    }
}
