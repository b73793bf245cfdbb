/*
 * Runs one batch of a cost allotment bill export on a worker thread. It restores the caller's
 * request context, loads either the selected bills or one page of all bills, and turns each bill
 * into a list of row maps. Loading gathers the cost setup constant ids from every bill entry and
 * the cost structure data for every structure in adapterAndStruMap. setColumnValue then resolves
 * each bill's dimensions and base data values and hands them to CostAllotBillExportHelper.
 * adapterAndStruMap maps a cost adapter id to a cost structure id and is only read here.
 */
package kd.swc.pcs.business.costthread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Description 费用分摊单导出线程类
 */
public class CostAllotBillExportThread implements Callable<List<List<Map<String, Object>>>> {

    private int pageIndex;
    private RequestContext requestContext;
    private List<Long> batchList;
    private int pageSize;
    /**
     * Maps cost adapter id to cost structure id and is supplied by the code that splits the export
     * into batches.
     */
    private Map<Long, Long> adapterAndStruMap;

    public CostAllotBillExportThread(int pageIndex, RequestContext requestContext,
            List<Long> batchList, int pageSize, Map<Long, Long> adapterAndStruMap) {
        super();
        this.pageIndex = pageIndex;
        this.requestContext = requestContext;
        this.batchList = batchList;
        this.pageSize = pageSize;
        this.adapterAndStruMap = adapterAndStruMap;
    }

    @Override
    public List<List<Map<String, Object>>> call() {
        // A pooled thread does not carry the caller's context, so a copy of the captured context
        // is installed before any data service call.
        RequestContext.copyAndSet(requestContext);
        return getExportData(batchList, pageIndex, pageSize, adapterAndStruMap);
    }

    private List<List<Map<String, Object>>> getExportData(List<Long> selectRows, int pageIndex,
            int pageSize, Map<Long, Long> adapterAndStruMap) {
        // Selected ids take priority: all of those bills load in one query, and pageIndex and
        // pageSize are ignored.
        if (selectRows.size() > 0) {
            QFilter[] selectIdFilter = { new QFilter("id", "in", selectRows) };
            return queryExportData(selectIdFilter, adapterAndStruMap);
        } else {
            // With no selection there is no filter, so pageIndex and pageSize pick one page out of
            // all bills.
            return queryExportData(new QFilter[] {}, pageIndex, pageSize, adapterAndStruMap);
        }
    }

    private List<List<Map<String, Object>>> queryExportData(QFilter[] filters,
            Map<Long, Long> adapterAndStruMap) {
        // Page 0 with Integer.MAX_VALUE as the size loads every match as a single page, and rowSeq
        // then starts at 0 × MAX_VALUE = 0.
        return queryExportData(filters, 0, Integer.MAX_VALUE, adapterAndStruMap);
    }

    private List<List<Map<String, Object>>> queryExportData(QFilter[] filters, int pageIndex,
            int pageSize, Map<Long, Long> adapterAndStruMap) {
        String selectField = this.getSelectField();
        // Bills load newest first by createtime, and this order carries through to the exported
        // rows.
        DynamicObject[] coll = BusinessDataServiceHelper
                .load("pcs_allotbill", selectField, filters, "createtime desc",
                        pageIndex, pageSize);
        List<Long> costSetUpConstIds = getCostSetUpConstIdList(coll);
        // Every structure id in the map is queried, including ones that no loaded bill uses.
        List<Long> costAdapterStruIds = new ArrayList<>(adapterAndStruMap.values());
        Map<Long, Map<String, String>> queryCostStruIdMap = CostAllotBillExportHelper
                .queryCostStruMap(costAdapterStruIds);
        Map<Long, DynamicObject> constEntryIdMap = CostCommonHelper.getConstEntryIdMap(costSetUpConstIds);
        // rowSeq is the running row number where this page begins. For example, page 2 with size
        // 500 starts at 1000, which keeps sequence numbers continuous across batches.
        int rowSeq = pageIndex * pageSize;
        List<List<Map<String, Object>>> dataList = new ArrayList<>(10);
        setColumnValue(dataList, coll, constEntryIdMap, queryCostStruIdMap, adapterAndStruMap,
                rowSeq);
        return dataList;
    }

    private List<Long> getCostSetUpConstIdList(DynamicObject[] coll) {
        List<Long> costSetUpConstIds = new ArrayList<>(10);
        for (DynamicObject dy : coll) {
            DynamicObjectCollection allotBillEntryDys = dy.getDynamicObjectCollection("entryentity");
            for (DynamicObject allotBillEntryDy : allotBillEntryDys) {
                long defCostSetUpConstId = allotBillEntryDy.getLong("costsetupconst.id");
                costSetUpConstIds.add(defCostSetUpConstId);
            }
        }
        return costSetUpConstIds;
    }

    /**
     * 获取需要查询的字段
     * @return 查询字段
     */
    private String getSelectField() {
        return "billno,costadapter,calcurrency,personcount,creator,createtime,org,description,amountsum,"
                + "accountorg,postingdate,splitcondition,splitconditionvalue,costitem,costsetupconstval,"
                + "costsetupconst,assuamount,calamount,oricurrency,startdate,enddate,paydate";
    }

    private void setColumnValue(List<List<Map<String, Object>>> dataList, DynamicObject[] coll,
            Map<Long, DynamicObject> constEntryIdMap,
            Map<Long, Map<String, String>> queryCostStruIdMap,
            Map<Long, Long> adapterAndStruMap, int rowSeq) {
        int size = coll.length;
        for (int i = 0; i < size; i++) {

            DynamicObject costAllotBillDy = coll[i];

            // The amount precision of the adapter's currency is passed to the helper that builds
            // the bill header values.
            int assuCurPrecision = costAllotBillDy.getInt("costadapter.currency.amtprecision");

            List<Map<String, Object>> allotBillInfoList = CostAllotBillExportHelper.setAllotBillInfo(costAllotBillDy, assuCurPrecision);

            //获取成本结构对应的数据
            Map<String, String> queryCostStruMap = this.getCostStruResultMap(queryCostStruIdMap, 
                    adapterAndStruMap, costAllotBillDy);

            Long costStruId = costAllotBillDy.getLong("costadapter.coststru.id");

            //成本维度
            DynamicObjectCollection dimensionEntryColl = CostCommonHelper.getCostStruDimById(costStruId);

            //维度依赖关系（所有维度字段）
            Map<String, DynamicObject> allDimensionMap = CostCommonHelper.getAllDimensionMap(dimensionEntryColl);

            //获取需要从数据库查询的dbMap
            Map<String, List<Long>> constQueryResultMap = CostCommonHelper.getConstNeedQueryDbMap(constEntryIdMap, dimensionEntryColl);

            //从数据库查询数据
            Map<String, HashMap<String, DynamicObject>> baseDataValueMap = CostCommonHelper
                    .getBaseDataValueMap(constQueryResultMap);

            CostAllotBillExportHelper.setAllotBillEntryInfo(constEntryIdMap, allDimensionMap, rowSeq, costAllotBillDy,
                    allotBillInfoList, baseDataValueMap, queryCostStruMap);
            // The next bill's rows run on after this bill's entries.
            rowSeq += costAllotBillDy.getDynamicObjectCollection("entryentity").size();
            dataList.add(allotBillInfoList);
        }

    }

    /**
     * Uses two lookups: bill to adapter id, adapter id to structure id, then structure id to its
     * query result. An adapter absent from adapterAndStruMap leaves costStruId null before the
     * second lookup.
     */
    private Map<String, String> getCostStruResultMap(Map<Long, Map<String, String>> queryCostStruMap,
            Map<Long, Long> adapterAndStruMap, DynamicObject costAllotBillDy) {
        long costAdapterId = costAllotBillDy.getLong("costadapter.id");
        Long costStruId = adapterAndStruMap.get(costAdapterId);
        return queryCostStruMap.get(costStruId);
    }
}
