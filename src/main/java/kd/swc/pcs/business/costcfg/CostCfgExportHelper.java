/*
 * Builds the column layout and supporting lookups for exporting cost configuration data.
 * getExportColumnMap fills an ordered map from field key to label: first the management org, then
 * two or four form-specific columns, then the effective date, an optional cost setting type, the
 * proportion, and finally one column per cost-structure segment reached through the cost adapter.
 * Insertion order is column order and must match the order in which row values are written. The
 * other methods query segment records, the export row count, the adapter's cost structure and
 * current employee-to-position relations.
 */
package kd.swc.pcs.business.costcfg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 导出工具类
 */
public class CostCfgExportHelper {

    /**
     * Resource group passed to every ResManager.loadKDString call in this class, so all labels
     * resolve from the same group.
     */
    public static final String SWC_PCS_BUSINESS = "swc-pcs-business";

    /**
     * 获得导出列的名称
     *
     * @param billFormId 表单id
     * @param costAdapterId 成本适配id
     * @return 导出数据列map key 字段名称 value: key对应的显示名以及多语 (需要与数据值位置对应关系保持一致)。
     */
    public static Map<String, String> getExportColumnMap(String billFormId, Long costAdapterId) {
        // A LinkedHashMap keeps insertion order, which is what fixes the left-to-right order of
        // the exported columns.
        LinkedHashMap<String, String> entryHeadMap = new LinkedHashMap<>(16);
        // 1、添加核算发薪管理组织
        entryHeadMap.put("orgNumber", ResManager
                        .loadKDString("核算发薪管理组织.编码", "CostCfgExportHelper_36", SWC_PCS_BUSINESS, new Object[] {}));
        // 2、添加单据体属性列
        addFixExportColumnByBillName(billFormId, entryHeadMap);
        // 3、添加定长列
        addFixExportColumn(entryHeadMap, billFormId);
        // 4、添加动态列
        addDynamicsExportColumn(costAdapterId, entryHeadMap, billFormId);
        return entryHeadMap;
    }

    /**
     * 定长列
     *
     * @param entryHeadMap map
     */
    private static void addFixExportColumn(LinkedHashMap<String, String> entryHeadMap,String billFormId) {
        // 生效日期
        entryHeadMap.put("bsed", ResManager
                .loadKDString("生效日期", "CostCfgExportHelper_38", SWC_PCS_BUSINESS, new Object[] {}));
        //部门配置 、项目 成本配置类型
        if("pcs_costdeptcfg".equals(billFormId) || "pcs_costitemcfg".equals(billFormId)){
            // Only the department and item forms get this column, and it sits between the
            // effective date and the proportion.
            entryHeadMap.put("costCfgType", ResManager
                    .loadKDString("成本设置类型", "CostCfgExportHelper_37", SWC_PCS_BUSINESS, new Object[] {}));
        }

        // 百分比
        entryHeadMap.put("proportion", ResManager
                .loadKDString("百分比(%)", "CostCfgExportHelper_26", SWC_PCS_BUSINESS, new Object[] {}));
    }

    /**
     * 动态列
     *
     * @param costAdapterId 成本适配id
     * @param entryHeadMap  map
     */
    private static void addDynamicsExportColumn(Long costAdapterId, LinkedHashMap<String, String> entryHeadMap, String billFormId) {
        // A null or zero adapter id adds no segment columns.
        if (costAdapterId == null || costAdapterId == 0L) {
            return;
        }
        Long costStruId = queryCostStruByAdapter(costAdapterId);
        Map<String, String> segmentAndDimNameMap = CostCommonHelper.queryCostStruSegmentAndDimNameMap(costStruId, billFormId);
        Iterator<Map.Entry<String, String>> iterator = segmentAndDimNameMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            String value = next.getValue();
            // Keys are prefixed with "segment"; for example, segment key "3" becomes column
            // "segment3", labelled with its dimension name, in the iteration order of the returned
            // map.
            entryHeadMap.put("segment" + key, value);
        }
    }

    /**
     * 添加单据体属性列
     *
     * @param billFormId 单据id
     * @param map        map
     */
    public static void addFixExportColumnByBillName(String billFormId, LinkedHashMap<String, String> map) {
        // billFormId must not be null, because a switch on a null String throws
        // NullPointerException. Unknown form ids add no columns.
        switch (billFormId) {
            case "pcs_costdeptcfg":
                map.put("costCfgNumber", ResManager
                        .loadKDString("组织.编码", "CostCfgExportHelper_27", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("costCfgName", ResManager
                        .loadKDString("组织.名称", "CostCfgExportHelper_39", SWC_PCS_BUSINESS, new Object[] {}));
                break;
            case "pcs_costitemcfg":
                map.put("costCfgNumber", ResManager
                        .loadKDString("薪酬项目.编码", "CostCfgExportHelper_28", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("costCfgName", ResManager
                        .loadKDString("薪酬项目.名称", "CostCfgExportHelper_29", SWC_PCS_BUSINESS, new Object[] {}));
                break;
            case "pcs_costempcfg":
                map.put("costCfgNumber", ResManager
                        .loadKDString("工号", "CostCfgExportHelper_25", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("costCfgName", ResManager
                        .loadKDString("姓名", "CostCfgExportHelper_10", SWC_PCS_BUSINESS, new Object[] {}));
                break;
            case "pcs_costpostcfg":
                map.put("costCfgNumber", ResManager
                        .loadKDString("岗位.编码", "CostCfgExportHelper_31", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("costCfgName", ResManager
                        .loadKDString("岗位.名称", "CostCfgExportHelper_30", SWC_PCS_BUSINESS, new Object[] {}));
                break;
            case "pcs_costsalaryfilecfg":
                map.put("costCfgNumber", ResManager
                        .loadKDString("薪资档案编号", "CostCfgExportHelper_18", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("costCfgName", ResManager
                        .loadKDString("姓名", "CostCfgExportHelper_10", SWC_PCS_BUSINESS, new Object[] {}));
                break;

            case "pcs_costsalaryitemcfg":
                // The salary-item form is the only one with four columns, with salary file number
                // and person name placed before the item number and name.
                map.put("salaryFileNumber", ResManager
                        .loadKDString("薪资档案编号", "CostCfgExportHelper_18", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("personName", ResManager
                        .loadKDString("姓名", "CostCfgExportHelper_10", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("costCfgNumber", ResManager
                        .loadKDString("薪酬项目.编码", "CostCfgExportHelper_28", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("costCfgName", ResManager
                        .loadKDString("薪酬项目.名称", "CostCfgExportHelper_29", SWC_PCS_BUSINESS, new Object[] {}));
                break;
            case "pcs_costgroupcfg":
                map.put("costCfgNumber", ResManager
                        .loadKDString("薪资核算组.编码", "CostCfgExportHelper_32", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("costCfgName", ResManager
                        .loadKDString("薪资核算组.名称", "CostCfgExportHelper_33", SWC_PCS_BUSINESS, new Object[] {}));
                break;
            case "pcs_costjobcfg":
                map.put("costCfgNumber", ResManager
                        .loadKDString("职位.编码", "CostCfgExportHelper_34", SWC_PCS_BUSINESS, new Object[] {}));
                map.put("costCfgName", ResManager
                        .loadKDString("职位.名称", "CostCfgExportHelper_35", SWC_PCS_BUSINESS, new Object[] {}));
                break;
            default:
                break;
        }
    }

    /**
     * 获取分段
     *
     * @param costSegmentIds 分段信息id
     * @return map key : 分段信息表id value: 分段信息表值
     */
    public static Map<Long, DynamicObject> getCostSegmentMap(List<Long> costSegmentIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsegstore");
        // Ids with no matching record are simply absent from the returned map.
        DynamicObject[] costSegmentQueryResult = helper.query(costSegmentIds.toArray());
        Map<Long, DynamicObject> costSegmentIdMap = new HashMap<>(costSegmentQueryResult.length);
        for (DynamicObject costSegmentDy : costSegmentQueryResult) {
            long costSegmentId = costSegmentDy.getLong("id");
            costSegmentIdMap.put(costSegmentId, costSegmentDy);
        }
        return costSegmentIdMap;
    }


    /**
     * 获得导出总数量
     *
     * @param billFormId       表单id
     * @param sourceTypeId     来源类型id
     * @param queryFilterParam 查询过滤参数
     * @return 导出总数量
     */
    public static int getExportTotalSize(String billFormId, Long sourceTypeId, List<QFilter> queryFilterParam) {
        QFilter sourceIdQFilter = new QFilter("sourcetype.id", "=", sourceTypeId);
        // A null or empty filter list means the count depends only on the source type.
        if (!CollectionUtils.isEmpty(queryFilterParam)) {
            for (QFilter filter : queryFilterParam) {
                sourceIdQFilter.and(filter);
            }
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(billFormId);
        // Rows are counted in the entity named by the form id itself.
        return serviceHelper.count(new QFilter[]{sourceIdQFilter});
    }

    public static Long queryCostStruByAdapter(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter idFilter = new QFilter("id", "=", costAdapterId);
        DynamicObject costAdaptionDy = serviceHelper.queryOne("id,coststru", new QFilter[]{idFilter});
        // A missing adapter yields 0 instead of null, so callers always get a non-null Long.
        return costAdaptionDy == null ? 0L : costAdaptionDy.getLong("coststru.id");
    }

    /**
     * 获取员工对应的人员任职关系
     *
     * @param sourceIdList  sourceIdList
     * @param costCfgTypeId costCfgTypeId
     * @return map key:员工信息id , value：人员任职关系
     */
    public static Map<Long, Long> getEmpAndPosOrgRelMap(List<Long> sourceIdList, Long costCfgTypeId) {
        Map<Long, Long> empIdAndRelMap = new HashMap<>(16);
        // costCfgTypeId must be non-null because it is unboxed here. Any type other than
        // COST_TYPE_EMP returns an empty map without querying.
        if (SWCCostConstants.COST_TYPE_EMP.longValue() == costCfgTypeId.longValue()) {
            SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsbs_empposorgrel");
            QFilter empFilter = new QFilter("employee.id", "in", sourceIdList);
            // Only current relation records are read.
            QFilter hisCurrFilter = new QFilter("iscurrentdata", "=", "1");
            empFilter.and(hisCurrFilter);
            DynamicObject[] queryResultArray = empHelper.query("id,employee", new QFilter[]{empFilter});
            for (DynamicObject queryResult : queryResultArray) {
                long empPosOrgRelId = queryResult.getLong("id");
                long employeeId = queryResult.getLong("employee.id");
                // If one employee has several current relations, the last row returned overwrites
                // the earlier ones.
                empIdAndRelMap.put(employeeId, empPosOrgRelId);
            }
        }
        return empIdAndRelMap;
    }
}
