/*
 * Chooses which dimension rows of a cost structure a cost configuration form shows. Each
 * dimensionentry row of lcs_coststru carries showcfgtype, the source types it is shown for (empty
 * means every type), and settype, the setting types beyond COST it takes part in (PRIORITY,
 * DEFAULT). A row shows for a form and setting type when both allow it.
 */
package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Desc 成本配置维度帮助类
 */
public class CostCfgHelper {

    /**
     * 查询需要显示的维度分录
     *
     * @param costCfgTypeId 来源类型id，null 时不按来源类型过滤
     * @param setType 设置类型：COST、PRIORITY、DEFAULT，空时不按设置类型过滤
     * @param dimensionEntryColl 成本结构维度分录
     * @return 需要显示的维度分录，保持原顺序
     */
    public static DynamicObjectCollection getNeedShowDimensionColl(Long costCfgTypeId, String setType,
            DynamicObjectCollection dimensionEntryColl) {
        DynamicObjectCollection needShowDimensionColl = new DynamicObjectCollection();
        for (DynamicObject dimensionDy : dimensionEntryColl) {
            if (isShowSetType(dimensionDy, setType) && isShowCfgType(dimensionDy, costCfgTypeId)) {
                needShowDimensionColl.add(dimensionDy);
            }
        }
        return needShowDimensionColl;
    }

    /**
     * 按维度分录顺序返回需要显示的成本维度
     */
    public static List<DynamicObject> getSortedDimensionList(Long costStruId, Long costCfgTypeId, String setType) {
        List<DynamicObject> dimensionList = new ArrayList<>(10);
        DynamicObjectCollection needShowDimensionColl = getNeedShowDimensionColl(costCfgTypeId, setType,
                CostCommonHelper.getCostStruDimById(costStruId));
        for (DynamicObject dimensionDy : needShowDimensionColl) {
            dimensionList.add(dimensionDy.getDynamicObject("costdimension"));
        }
        return dimensionList;
    }

    private static boolean isShowSetType(DynamicObject dimensionDy, String setType) {
        String dimSetType = dimensionDy.getString("settype");
        return SWCStringUtils.isEmpty(setType) || "COST".equals(setType)
                || (dimSetType != null && dimSetType.contains(setType));
    }

    private static boolean isShowCfgType(DynamicObject dimensionDy, Long costCfgTypeId) {
        DynamicObjectCollection showCfgTypeColl = dimensionDy.getDynamicObjectCollection("showcfgtype");
        if (costCfgTypeId == null || showCfgTypeColl.isEmpty()) {
            return true;
        }
        for (DynamicObject showCfgTypeDy : showCfgTypeColl) {
            if (showCfgTypeDy.getLong("fbasedataid_id") == costCfgTypeId) {
                return true;
            }
        }
        return false;
    }
}
