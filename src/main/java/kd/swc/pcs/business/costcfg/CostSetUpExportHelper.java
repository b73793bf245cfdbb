/*
 * Builds the pieces of a cost setup result export for one payroll calculation task. The pieces are
 * the task's id and name, the dynamic dimension columns of a cost structure and a count of
 * pcs_costsetuprst rows for the task. setFixColumnValue then turns one result row and its salary
 * item entry into an ordered map of the fixed export columns. LinkedHashMap is used for both
 * column maps so that export columns keep the order in which they are added.
 */
package kd.swc.pcs.business.costcfg;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

public class CostSetUpExportHelper {

    private CostSetUpExportHelper(){}

    /**
     * 计算任务
     */
    public static DynamicObject getTaskInfo(Long calTaskId) {
        SWCDataServiceHelper helper  = new SWCDataServiceHelper("hsas_calpayrolltask");
        String            field   = "id,name";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = {taskFilter};

        return helper.queryOne(field, filters);
    }

    /**
     * 动态列map
     */
    public static Map<String, String> getDynamicColumnMap(Long costStruId) {
        // The insertion order here is the column order, so the dynamic columns appear in the order
        // CostCommonHelper adds them from the dimension entries.
        Map<String, String> dynamicColumnMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter idFilter = new QFilter("id", "=", costStruId);
        DynamicObject costStruDy = serviceHelper.queryOne("dimensionentry,costdimension,storageset,costdimension.valuetype", new QFilter[]{idFilter});
        // An unknown cost structure id gives an empty map, so the export then has no dynamic
        // columns instead of failing.
        if(costStruDy == null){
            return dynamicColumnMap;
        }
        DynamicObjectCollection entryEntity = costStruDy.getDynamicObjectCollection("dimensionentry");
        CostCommonHelper.getDynamicColumnMap(dynamicColumnMap, entryEntity);
        return dynamicColumnMap;
    }

    /**
     * Returns a row count, not a list, despite the name. Each cached filter is ANDed onto the task
     * filter. A null list counts every result of the task.
     */
    public static int queryAllCostSetUpListByCalTaskId(Long calTaskId, List<QFilter> costSetUpFilterFromCache){
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        if(costSetUpFilterFromCache != null){
            for(QFilter filterFromCache : costSetUpFilterFromCache){
                qFilter.and(filterFromCache);
            }
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return serviceHelper.count(new QFilter[] { qFilter });
    }

    /**
     * 设置固定列值
     */
    public static Map<String, Object> setFixColumnValue(int rowSeq, DynamicObject salaryItemEntryDy,  DynamicObject costSetUpData){
        Map<String, Object> valueMap = new LinkedHashMap<>(16);
        valueMap.put("id", costSetUpData.getLong("id"));
        // rowSeq is zero-based while the exported sequence starts at 1, so a caller passing 0 gets
        // 1 in the first row.
        valueMap.put("rowSeq", rowSeq+1);
        valueMap.put("personName", costSetUpData.getString("salaryfile.employee.name"));
        valueMap.put("personNum", costSetUpData.getString("salaryfile.employee.empnumber"));
        valueMap.put("salaryFileNum", costSetUpData.getString("salaryfile.number"));
        valueMap.put("adapterCountryName", costSetUpData.getString("salaryfile.payrollregion.name"));
        String enable = costSetUpData.getString("enable");
        String desc = getEnableDesc(enable);
        valueMap.put("enable", desc);
        valueMap.put("salaryItemName", costSetUpData.getString("salaryitem.name"));
        valueMap.put("costitemName", costSetUpData.getString("costitem.name"));
        // With no salary item entry the three entry-based columns are exported as empty strings,
        // so every row still has the same keys.
        if(salaryItemEntryDy == null){
            valueMap.put("percentage", "");
            valueMap.put("defcostsetupconstval", "");
            valueMap.put("isRevealDetail", "");
        }else{
            BigDecimal percentage = salaryItemEntryDy.getBigDecimal("percentage");
            // A zero percentage is shown blank rather than as 0. Any other value is written with
            // six decimals, for example 12.5 becomes 12.500000.
            valueMap.put("percentage", BigDecimal.ZERO.compareTo(percentage) == 0 ? "" : percentage.setScale(6));
            valueMap.put("defcostsetupconstval", salaryItemEntryDy.getString("defcostsetupconstval"));
            valueMap.put("isRevealDetail", salaryItemEntryDy.getBoolean("isrevealdetail") ? ResManager
                .loadKDString("是", "CostSetUpExportHelper_1", "swc-pcs-business", new Object[0]) : ResManager.loadKDString(
                    "否", "CostSetUpExportHelper_2", "swc-pcs-business", new Object[0]));
        }
        return valueMap;
    }

    /**
     * Maps the stored enable codes "0", "1" and "10" to the localized labels for invalid, valid
     * and warning. Any other code, including null, gives an empty string.
     */
    private static String getEnableDesc(String enable){
        String desc = "";
        if ("0".equals(enable)) {
            desc = ResManager.loadKDString("无效", "CostSetUpExportHelper_3", "swc-pcs-business", new Object[0]);
        } else if ("1".equals(enable)) {
            desc = ResManager.loadKDString("有效", "CostSetUpExportHelper_4", "swc-pcs-business", new Object[0]);
        } else if ("10".equals(enable)) {
            desc = ResManager.loadKDString("警告", "CostSetUpExportHelper_5", "swc-pcs-business", new Object[0]);
        }
        return desc;
    }
}
