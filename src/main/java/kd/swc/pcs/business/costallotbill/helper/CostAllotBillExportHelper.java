/*
 * Turns allocation bills (pcs_allotbill) into export rows: one map of the bill's header values,
 * followed by one map per bill entry with its amounts, dates and one column per cost structure
 * dimension ("segment" + storage set number) showing the entry's cost setup constant value.
 */
package kd.swc.pcs.business.costallotbill.helper;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Desc 分摊单导出帮助类
 */
public class CostAllotBillExportHelper {

    /**
     * 查询成本结构的动态列
     *
     * @param costStruIds 成本结构id
     * @return key 成本结构id，value 为 "segment" + 存储集编号与维度名称的映射（按维度分录顺序）
     */
    public static Map<Long, Map<String, String>> queryCostStruMap(List<Long> costStruIds) {
        // Keyed by structure id; a duplicate id in the list is queried again and its entry is
        // replaced by an equal map.
        Map<Long, Map<String, String>> costStruIdMap = new HashMap<>(16);
        for (Long costStruId : costStruIds) {
            // LinkedHashMap keeps the dimension entry order, so export columns follow that order.
            // A structure that does not exist gives an empty map, because getCostStruDimById
            // returns an empty collection. Two dimensions with the same storage set number share
            // one key, and the later name wins.
            Map<String, String> dynamicColumnMap = new LinkedHashMap<>(16);
            CostCommonHelper.getDynamicColumnMap(dynamicColumnMap, CostCommonHelper.getCostStruDimById(costStruId));
            costStruIdMap.put(costStruId, dynamicColumnMap);
        }
        return costStruIdMap;
    }

    /**
     * 分摊单表头数据
     *
     * @param allotBillDy 分摊单
     * @param precision 金额精度
     * @return a new list holding the header row
     */
    public static List<Map<String, Object>> setAllotBillInfo(DynamicObject allotBillDy, int precision) {
        Map<String, Object> billInfoMap = new LinkedHashMap<>(16);
        billInfoMap.put("billno", allotBillDy.getString("billno"));
        billInfoMap.put("costadapter", allotBillDy.getString("costadapter.name"));
        billInfoMap.put("calcurrency", allotBillDy.getString("calcurrency.name"));
        billInfoMap.put("personcount", allotBillDy.getInt("personcount"));
        billInfoMap.put("creator", allotBillDy.getString("creator.name"));
        billInfoMap.put("createtime", allotBillDy.getDate("createtime"));
        billInfoMap.put("org", allotBillDy.getString("org.name"));
        billInfoMap.put("description", allotBillDy.getString("description"));
        // Only the header amount is rounded. For example, 1234.565 at precision 2 becomes 1234.57
        // with HALF_UP.
        billInfoMap.put("amountsum", allotBillDy.getBigDecimal("amountsum").setScale(precision, RoundingMode.HALF_UP));
        billInfoMap.put("accountorg", allotBillDy.getString("accountorg.name"));
        billInfoMap.put("postingdate", allotBillDy.getDate("postingdate"));
        billInfoMap.put("splitcondition", allotBillDy.getString("splitcondition"));
        billInfoMap.put("splitconditionvalue", allotBillDy.getString("splitconditionvalue"));
        // The list is mutable and holds only the header row. setAllotBillEntryInfo appends the
        // entry rows after it.
        List<Map<String, Object>> allotBillInfoList = new ArrayList<>(10);
        allotBillInfoList.add(billInfoMap);
        return allotBillInfoList;
    }

    /**
     * 分摊单分录数据：每条分录一行，行号从 rowSeq + 1 开始
     */
    public static void setAllotBillEntryInfo(Map<Long, DynamicObject> constEntryIdMap,
            Map<String, DynamicObject> allDimensionMap, int rowSeq, DynamicObject allotBillDy,
            List<Map<String, Object>> allotBillInfoList, Map<String, HashMap<String, DynamicObject>> baseDataValueMap,
            Map<String, String> dynamicColumnMap) {
        // seq is pre-incremented, so rowSeq 0 numbers the entries 1, 2, 3 and so on. The last
        // number is not returned, so a caller that continues numbering must add this bill's entry
        // count itself.
        int seq = rowSeq;
        for (DynamicObject entryDy : allotBillDy.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> entryInfoMap = new LinkedHashMap<>(16);
            entryInfoMap.put("rowSeq", ++seq);
            entryInfoMap.put("costitem", entryDy.getString("costitem.name"));
            entryInfoMap.put("costsetupconstval", entryDy.getString("costsetupconstval"));
            // Entry amounts are copied unscaled, unlike the header's amountsum.
            entryInfoMap.put("assuamount", entryDy.getBigDecimal("assuamount"));
            entryInfoMap.put("calamount", entryDy.getBigDecimal("calamount"));
            entryInfoMap.put("oricurrency", entryDy.getString("oricurrency.name"));
            entryInfoMap.put("startdate", entryDy.getDate("startdate"));
            entryInfoMap.put("enddate", entryDy.getDate("enddate"));
            entryInfoMap.put("paydate", entryDy.getDate("paydate"));
            // The constant comes from the prefetched map by the entry's costsetupconst id. If it
            // is missing, or there is no column map, the row gets no segment columns at all. Rows
            // can therefore differ in their key sets.
            DynamicObject constDy = constEntryIdMap.get(entryDy.getLong("costsetupconst.id"));
            if (constDy != null && dynamicColumnMap != null) {
                // A fresh iterator is taken for each entry because setDynamicColumnValue consumes
                // it. Every column key gets the display value, or "" when nothing is found.
                CostCommonHelper.setDynamicColumnValue(entryInfoMap, constDy, allDimensionMap,
                        dynamicColumnMap.entrySet().iterator(), baseDataValueMap);
            }
            allotBillInfoList.add(entryInfoMap);
        }
    }
}
