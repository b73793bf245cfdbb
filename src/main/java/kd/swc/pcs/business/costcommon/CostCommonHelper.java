/*
 * Cost structure lookups shared by the cost configuration, cost setup result and allocation bill
 * code. A cost structure (lcs_coststru) lists its dimensions in dimensionentry rows; each row names
 * a cost dimension and the storage set whose number N says which segment column ("segmentN") of a
 * cost setup constant (pcs_costsetupconst) holds the dimension's value. For base data and assistant
 * data dimensions that value is a record id, shown in export rows as the record's number or name
 * according to the dimension's display property; free-text dimensions show the value itself.
 */
package kd.swc.pcs.business.costcommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * @Desc 成本公共帮助类
 */
public class CostCommonHelper {

    /**
     * 根据单据标识获取核算配置类型ID
     *
     * @param formId 成本配置表单标识
     * @return 来源类型id，未知表单为null
     */
    public static Long getCostCfgTypeIdByFormId(String formId) {
        switch (formId) {
            case "pcs_costdeptcfg":
                return SWCCostConstants.COST_TYPE_DEPT;
            case "pcs_costitemcfg":
                return SWCCostConstants.COST_TYPE_ITEM;
            case "pcs_costempcfg":
                return SWCCostConstants.COST_TYPE_EMP;
            case "pcs_costpostcfg":
                return SWCCostConstants.COST_TYPE_POST;
            case "pcs_costsalaryfilecfg":
                return SWCCostConstants.COST_TYPE_SALARYFILE;
            case "pcs_costsalaryitemcfg":
                return SWCCostConstants.COST_TYPE_SALARYFILEITEM;
            case "pcs_costgroupcfg":
                return SWCCostConstants.COST_TYPE_GROUP;
            case "pcs_costjobcfg":
                return SWCCostConstants.COST_TYPE_JOB;
            default:
                return null;
        }
    }

    /**
     * 根据成本结构ID获取维度分录，成本结构不存在时为空集合
     */
    public static DynamicObjectCollection getCostStruDimById(Long costStruId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("lcs_coststru");
        DynamicObject costStruDy = helper.queryOne("id,dimensionentry", costStruId);
        return costStruDy == null ? new DynamicObjectCollection() : costStruDy.getDynamicObjectCollection("dimensionentry");
    }

    /**
     * 动态列：key 为 "segment" + 存储集编号，value 为维度名称，按维度分录顺序
     */
    public static void getDynamicColumnMap(Map<String, String> dynamicColumnMap, DynamicObjectCollection dimensionEntryColl) {
        for (DynamicObject dimensionDy : dimensionEntryColl) {
            dynamicColumnMap.put("segment" + dimensionDy.getString("storageset.number"),
                    dimensionDy.getString("costdimension.name"));
        }
    }

    /**
     * 表单需要显示的成本维度：key 为存储集编号，value 为维度名称，按维度分录顺序
     */
    public static Map<String, String> queryCostStruSegmentAndDimNameMap(Long costStruId, String formId) {
        Map<String, String> segmentAndDimNameMap = new LinkedHashMap<>(16);
        DynamicObjectCollection needShowDimensionColl = CostCfgHelper.getNeedShowDimensionColl(
                getCostCfgTypeIdByFormId(formId), "COST", getCostStruDimById(costStruId));
        for (DynamicObject dimensionDy : needShowDimensionColl) {
            segmentAndDimNameMap.put(dimensionDy.getString("storageset.number"), dimensionDy.getString("costdimension.name"));
        }
        return segmentAndDimNameMap;
    }

    /**
     * 成本维度id与存储集编号的映射；分摊自定义弹框的字段标识即维度id
     */
    public static Map<String, String> queryCostStruMap(long costStruId) {
        Map<String, String> costStruMap = new LinkedHashMap<>(16);
        for (DynamicObject dimensionDy : getCostStruDimById(costStruId)) {
            costStruMap.put(dimensionDy.getString("costdimension.id"), dimensionDy.getString("storageset.number"));
        }
        return costStruMap;
    }

    /**
     * The type of the given columns, or the cost dimension type when there are none.
     */
    public static DynamicObjectType getDynamicObjectType(List<DynamicObject> dimensionObjList) {
        return dimensionObjList.isEmpty() ? EntityMetadataCache.getDataEntityType("lcs_costdimension")
                : dimensionObjList.get(0).getDynamicObjectType();
    }

    /**
     * 根据id查询成本设置常量
     */
    public static Map<Long, DynamicObject> getConstEntryIdMap(List<Long> constIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsetupconst");
        DynamicObject[] constArr = helper.query(constIds.toArray());
        Map<Long, DynamicObject> constEntryIdMap = new HashMap<>(constArr.length);
        for (DynamicObject constDy : constArr) {
            constEntryIdMap.put(constDy.getLong("id"), constDy);
        }
        return constEntryIdMap;
    }

    /**
     * 所有维度：key 为 "segment" + 存储集编号，value 为维度分录
     */
    public static Map<String, DynamicObject> getAllDimensionMap(DynamicObjectCollection dimensionEntryColl) {
        Map<String, DynamicObject> allDimensionMap = new HashMap<>(16);
        for (DynamicObject dimensionDy : dimensionEntryColl) {
            allDimensionMap.put("segment" + dimensionDy.getString("storageset.number"), dimensionDy);
        }
        return allDimensionMap;
    }

    /**
     * 收集常量各维度段值需要查询的基础资料：key 为实体标识，value 为数据id。
     * A segment value that is no record id (another structure's free text) is not collected.
     */
    public static Map<String, List<Long>> getConstNeedQueryDbMap(Map<Long, DynamicObject> constEntryIdMap,
            DynamicObjectCollection dimensionEntryColl) {
        Map<String, List<Long>> entityAndIdsMap = new HashMap<>(16);
        for (DynamicObject constDy : constEntryIdMap.values()) {
            for (DynamicObject dimensionDy : dimensionEntryColl) {
                String entityNumber = getValueSourceEntity(dimensionDy);
                String segmentValue = constDy.getString("segment" + dimensionDy.getString("storageset.number"));
                if (SWCStringUtils.isNotEmpty(entityNumber) && segmentValue != null && segmentValue.matches("\\d+")) {
                    entityAndIdsMap.computeIfAbsent(entityNumber, key -> new ArrayList<>(10)).add(Long.valueOf(segmentValue));
                }
            }
        }
        return entityAndIdsMap;
    }

    /**
     * 批量查询基础资料：key 为实体标识，value 为 id 文本与数据的映射
     */
    public static Map<String, HashMap<String, DynamicObject>> getBaseDataValueMap(Map<String, List<Long>> entityAndIdsMap) {
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entry : entityAndIdsMap.entrySet()) {
            HashMap<String, DynamicObject> idAndDyMap = new HashMap<>(16);
            for (DynamicObject baseDataDy : new SWCDataServiceHelper(entry.getKey()).query(entry.getValue().toArray())) {
                idAndDyMap.put(baseDataDy.getString("id"), baseDataDy);
            }
            baseDataValueMap.put(entry.getKey(), idAndDyMap);
        }
        return baseDataValueMap;
    }

    /**
     * Puts the constant's display value under each column key; "" when nothing is found.
     */
    public static void setDynamicColumnValue(Map<String, Object> valueMap, DynamicObject constDy,
            Map<String, DynamicObject> allDimensionMap, Iterator<Map.Entry<String, String>> iterator,
            Map<String, HashMap<String, DynamicObject>> baseDataValueMap) {
        while (iterator.hasNext()) {
            String columnKey = iterator.next().getKey();
            valueMap.put(columnKey, getSegmentDisplayValue(constDy.getString(columnKey), allDimensionMap.get(columnKey),
                    baseDataValueMap));
        }
    }

    private static String getSegmentDisplayValue(String segmentValue, DynamicObject dimensionDy,
            Map<String, HashMap<String, DynamicObject>> baseDataValueMap) {
        if (SWCStringUtils.isEmpty(segmentValue) || dimensionDy == null) {
            return "";
        }
        String entityNumber = getValueSourceEntity(dimensionDy);
        // 手工录入的维度直接展示段值
        if (SWCStringUtils.isEmpty(entityNumber)) {
            return segmentValue;
        }
        Map<String, DynamicObject> idAndDyMap = baseDataValueMap.get(entityNumber);
        DynamicObject baseDataDy = idAndDyMap == null ? null : idAndDyMap.get(segmentValue);
        if (baseDataDy == null) {
            return "";
        }
        return "1".equals(dimensionDy.getString("costdimension.displayproperty")) ? baseDataDy.getString("number")
                : baseDataDy.getString("name");
    }

    /**
     * Value type "1" takes the dimension's value source entity, "2" the assistant data; others "".
     */
    private static String getValueSourceEntity(DynamicObject dimensionDy) {
        String valueType = dimensionDy.getString("costdimension.valuetype");
        if ("1".equals(valueType)) {
            return dimensionDy.getString("costdimension.valuesource.number");
        }
        return "2".equals(valueType) ? "bos_assistantdata_detail" : "";
    }
}
