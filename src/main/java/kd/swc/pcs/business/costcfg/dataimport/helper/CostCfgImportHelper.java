/*
 * Prepares the lookups that importing cost configuration rows depends on. queryCostCfgDy loads the
 * existing configurations of one cost adapter and keys them by org, source type, adapter, optional
 * creator object and source, so an imported row can be matched to the record it would update.
 * initQueryDbNameAndTypeMap maps each import column key to the entity its value is looked up in,
 * paired with a query type flag. It combines fixed columns chosen by the form id with dynamic
 * segment columns read from the adapter's cost structure dimensions. The remaining methods read
 * the split flag of a cost business object and join dimension names for display.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

public class CostCfgImportHelper {
    private static final Log LOGGER = LogFactory.getLog(CostCfgImportHelper.class);

    /**
     * 构建key，用于校验数据
     *
     * @param billFormId
     * @param costAdapterId
     * @param sourceIdList
     * @param salaryFileIdList
     * @return Map<String, DynamicObject> key:orgId_costCfgTypeId_costAdapterId_(creatorobjId_)sourceId, value:DynamicObject costCfgQueryDy
     */
    public static Map<String, DynamicObject> queryCostCfgDy(String billFormId, long costAdapterId, List<Long> sourceIdList, List<Long> salaryFileIdList) {
        Map<String, DynamicObject> keyAndCostCfgDyMap;
        //费用来源
        Long sourceTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        QFilter filter = new QFilter("costadapter.id", "=", costAdapterId);
        filter.and(new QFilter("sourcetype", "=", sourceTypeId));
        filter.and(new QFilter("source", "in", sourceIdList));

        String hiddenField = "hidekeyandvalue";
        String props = SWCEntityServiceHelper.getSelectProperties(billFormId) + "," + hiddenField;

        //工资项目、部门，特殊处理
        if (SWCCostConstants.COST_TYPE_ITEM.equals(sourceTypeId) || SWCCostConstants.COST_TYPE_DEPT.equals(sourceTypeId)) {
            // Item and department configurations also load hidetypekeyandvalue in addition to the
            // hidden key and value field every form loads.
            props += ",hidetypekeyandvalue";
        }

        //工资项目明细，特殊处理
        if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceTypeId)) {
            // For salary file item configurations the rows are further limited to the given salary
            // files, because the same source can be configured once per creator object.
            filter.and(new QFilter("creatorobj.id", "in", salaryFileIdList));
        }

        BaseDataHisHelper.addHisCurrFilter(filter);
        QFilter[] filters = {filter};

        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        DynamicObject[] costCfgQueryDys = helper.load(props, filters);
        // Rows are keyed with '_' separators. With org 100, source type 3, adapter 7 and source 9
        // the key is 100_3_7_9, and a salary file item row with creator object 42 gives
        // 100_3_7_42_9. Rows that produce the same key overwrite one another, so the last loaded
        // row wins.
        keyAndCostCfgDyMap = new HashMap<>(costCfgQueryDys.length);
        for (DynamicObject costCfgQueryDy : costCfgQueryDys) {
            StringBuilder sb = new StringBuilder();
            long sourceId = costCfgQueryDy.getLong("source.id");
            if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(sourceTypeId)) {
                long creatorObjId = costCfgQueryDy.getLong("creatorobj.id");
                long orgId = costCfgQueryDy.getLong("createorg.id");
                sb.append(orgId).append('_').append(sourceTypeId).append('_').append(costAdapterId).append('_')
                        .append(creatorObjId).append('_').append(sourceId);
            } else {
                if (SWCCostConstants.COST_TYPE_ITEM.equals(sourceTypeId)) {
                    //如果成本项目配置引入的质量指标，导入时在页面隐藏此行数据，不被更新
                    String qualityNumber = costCfgQueryDy.getString("qualitynumber");
                    if (SWCStringUtils.isNotEmpty(qualityNumber)) {
                        // Item rows carrying a quality number are left out of the map, so an
                        // import never finds them as existing records and cannot update them.
                        continue;
                    }
                }
                long orgId = costCfgQueryDy.getLong("createorg.id");
                sb.append(orgId).append('_').append(sourceTypeId).append('_').append(costAdapterId).append('_')
                        .append(sourceId);
            }
            keyAndCostCfgDyMap.put(sb.toString(), costCfgQueryDy);
        }
        return keyAndCostCfgDyMap;
    }


    /**
     * 根据费用业务对象Id获取是否分割配置
     *
     * @param id
     */
    public static boolean queryIsAllowedSplitById(Long id) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costbizobj");
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject queryResult = serviceHelper.queryOne("isallowedsplit", new QFilter[]{idFilter});
        // The result is read without a null check, so the id must belong to an existing
        // lcs_costbizobj record.
        return queryResult.getBoolean("isallowedsplit");
    }

    /**
     * 初始化表格数据
     *
     * @param billFormId
     * @param costAdapterId
     */
    public static Map<String, Map<String, String>> initQueryDbNameAndTypeMap(String billFormId, Long costAdapterId) {
        // Each entry maps a column key to a one-entry map of entity name and query type flag. The
        // fixed keys are orgNumber, costCfgNumber and, for salary item details, salaryFileNumber.
        // Dynamic keys take the form segment plus a storage set number.
        Map<String, Map<String, String>> columnKeyAndQueryMap = new HashMap<>(2);

        //列key -> billName, queryType
        switch (billFormId) {
            case "pcs_costdeptcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "haos_adminorghrf7");
                break;
            case "pcs_costitemcfg":
                //数据来源为工资项目
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsbs_salaryitem");
                break;
            case "pcs_costempcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsbs_employee");
                break;
            case "pcs_costpostcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hbpm_positionhrf7");
                break;
            case "pcs_costsalaryfilecfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsas_salaryfile");
                break;
            case "pcs_costsalaryitemcfg":
                //数据来源为工资项目明细
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsbs_salaryitem");
                // Salary item details also need the salary file column, which is added after the
                // shared org and configuration columns.
                addSalaryFileItemQueryMap(columnKeyAndQueryMap);
                break;
            case "pcs_costgroupcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hsas_payrollgrp");
                break;
            case "pcs_costjobcfg":
                setColKeyAndQueryMap(columnKeyAndQueryMap, "hbjm_jobhr");
                break;
            default:
                break;
        }

        //初始化动态列查询map
        initDyColumnQueryMap(costAdapterId, columnKeyAndQueryMap);
        return columnKeyAndQueryMap;
    }

    /**
     * 工资项目明细查询是否存在人员档案时，将queryType置为1
     *
     * @param columnKeyAndQueryMap
     */
    private static void addSalaryFileItemQueryMap(Map<String, Map<String, String>> columnKeyAndQueryMap) {
        Map<String, String> billNameAndQueryType = new HashMap<>(1);
        billNameAndQueryType.put("hsas_salaryfile", "1");
        columnKeyAndQueryMap.put("salaryFileNumber", billNameAndQueryType);
    }

    /**
     * 初始化动态列查询map
     *
     * @param costAdapterId
     * @param columnKeyAndQueryMap
     */
    private static void initDyColumnQueryMap(Long costAdapterId, Map<String, Map<String, String>> columnKeyAndQueryMap) {
        //动态列，查询billName, queryType均是根据成本架构维度动态取
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdapterId);
        // The dimensions come from the cost structure that the adapter resolves to, so the dynamic
        // columns follow that structure rather than the form.
        DynamicObjectCollection costStruDimColl = CostCommonHelper.getCostStruDimById(costStruId);
        for (DynamicObject dimensionDy : costStruDimColl) {
            //导入属性
            String importProperty = dimensionDy.getString("costdimension.importproperty");
            // Only an import property of exactly "1" gives query type "1". Any other value,
            // including null, gives "0".
            String queryDbType = "1".equals(importProperty) ? "1" : "0";
            Map<String, String> billNameAndQueryType = new HashMap<>(1);

            //维度取值类型，1:基础数据，2:辅助资料
            String valueType = dimensionDy.getString("costdimension.valuetype");
            String storageSetNumber = dimensionDy.getString("storageset.number");
            if ("1".equals(valueType)) {
                //成本维度的维度取值：基础数据名称
                String baseDataNumber = dimensionDy.getString("costdimension.valuesource.id");
                // For base data the entity name is the value source id of the dimension. With
                // storage set number 3 the column key becomes segment3.
                billNameAndQueryType.put(baseDataNumber, queryDbType);
                //动态列存储集名称+segment组成
                columnKeyAndQueryMap.put("segment" + storageSetNumber, billNameAndQueryType);
            } else if ("2".equals(valueType)) {
                //辅助资料只取为bos_assistantdata_detail
                billNameAndQueryType.put("bos_assistantdata_detail", queryDbType);
                //动态列存储集名称+segment组成
                columnKeyAndQueryMap.put("segment" + storageSetNumber, billNameAndQueryType);
            }
        }
    }


    /**
     * 设置默认的key队形的queryType
     *
     * @param columnKeyAndQueryMap
     * @param billFormId
     */
    private static void setColKeyAndQueryMap(Map<String, Map<String, String>> columnKeyAndQueryMap, String billFormId) {
        // Every fixed mapping adds the org column against bos_org and the configuration column
        // against the given source entity, both with query type "1".
        Map<String, String> billNameAndQueryType = new HashMap<>(1);
        billNameAndQueryType.put("bos_org", "1");
        columnKeyAndQueryMap.put("orgNumber", billNameAndQueryType);

        Map<String, String> billNameAndQueryType2 = new HashMap<>(1);
        billNameAndQueryType2.put(billFormId, "1");
        columnKeyAndQueryMap.put("costCfgNumber", billNameAndQueryType2);
    }


    /**
     * @param needShowDimensionEntryColl：需要显示维度配置
     * @return 需要显示的维度名称字符串，用“、”拼装
     */
    public static String getShowDimNameByShowDim(DynamicObjectCollection needShowDimensionEntryColl) {
        List<String> dimNameList = new ArrayList<>();
        for (DynamicObject dimensionDy : needShowDimensionEntryColl) {
            //成本维度名称
            String costDimensionName = dimensionDy.getString("costdimension.name");
            dimNameList.add(costDimensionName);
        }
        // Names are joined in collection order, so two dimensions A and B give "A、B", and an empty
        // collection gives an empty string.
        return String.join("、", dimNameList);
    }

}
