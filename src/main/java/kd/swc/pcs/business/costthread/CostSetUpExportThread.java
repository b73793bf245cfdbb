/*
 * Builds one page of export rows from cost setup results (pcs_costsetuprst) for a calculation
 * task. call binds the caller's context and asks getExportData for the rows. If explicit record
 * ids were selected, it loads all of them at once; otherwise it ANDs the task id with any cached
 * filters and loads one page. queryExportData then collects the constant ids referenced by the
 * loaded entries and resolves constants, cost structure dimensions and base data through
 * CostCommonHelper in batches. setColumnValue flattens the records into numbered row maps, one per
 * entry, with dynamic columns filled from the resolved constants.
 */
package kd.swc.pcs.business.costthread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostSetUpExportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

public class CostSetUpExportThread implements Callable<List<Map<String, Object>>> {

    protected static final Log logger = LogFactory.getLog(CostSetUpExportThread.class);

    /**
     * Page number handed to the load call; multiplied by pageSize it also gives the first row
     * sequence number.
     */
    private int pageIndex;

    private RequestContext requestContext;

    private List<Long> batchList;

    private Long calTaskId;

    private int pageSize;

    private Long costStruId;

    /**
     * Only its keys are used here: they name the dynamic export columns to fill or blank.
     */
    private Map<String, String> dynamicColumnMap;

    /**
     * Extra filters merged with the calculation-task filter; when null only the task filter
     * applies.
     */
    private List<QFilter> costSetUpFiltersFromCache;

    public CostSetUpExportThread(int pageIndex, RequestContext requestContext, List<Long> batchList, Long calTaskId, int pageSize,
                                 Long costStruId, Map<String, String> dynamicColumnMap, List<QFilter> costSetUpFiltersFromCache) {

        this.pageIndex = pageIndex;
        this.requestContext = requestContext;
        this.batchList = batchList;
        this.calTaskId = calTaskId;
        this.pageSize = pageSize;
        this.costStruId = costStruId;
        this.dynamicColumnMap = dynamicColumnMap;
        this.costSetUpFiltersFromCache = costSetUpFiltersFromCache;
    }

    @Override
    public List<Map<String, Object>> call() {
        // Binds the caller's context to this thread before any data service call is made.
        RequestContext.copyAndSet(requestContext);
        return getExportData(this.batchList, this.calTaskId, this.pageIndex, this.pageSize, this.costStruId);
    }

    /**
     * 分页加载导出数据
     *
     * @param selectRows
     * @param calTaskId
     * @param pageIndex
     * @return
     */

    private List<Map<String, Object>> getExportData(List<Long> selectRows, Long calTaskId, int pageIndex, int pageSize, Long costStruId) {

        // 构建过滤条件，如果有全选的数据id直接查询
        if (selectRows.size() > 0) {
            // Selected ids take priority: the task id, cached filters and paging are all ignored,
            // and every selected record is loaded in one call.
            QFilter[] selectIdFilter = new QFilter[] {new QFilter("id", "in", selectRows)};
            return queryExportData(selectIdFilter, costStruId);
        }

        logger.info("CostSetUpExportThread getExportData begin, pageIndex : {}", pageIndex);
        QFilter calTaskIdFilter = new QFilter("caltask.id", "=", calTaskId);
        // 将之前的过滤条件与计算任务所关联的成本设置结果表的过滤条件合并
        if (costSetUpFiltersFromCache != null) {
            for (QFilter filterFromCache : costSetUpFiltersFromCache) {
                // Each cached filter is ANDed onto the task filter, so a record must match the
                // task and every cached condition.
                calTaskIdFilter.and(filterFromCache);
            }
        }
        return queryExportData(new QFilter[] {calTaskIdFilter}, pageIndex, pageSize, costStruId);
    }

    private List<Map<String, Object>> queryExportData(QFilter[] filters, Long costStruId) {
        // Page 0 with Integer.MAX_VALUE as size loads every match, and the row sequence starts at
        // 0 * MAX_VALUE = 0.
        return queryExportData(filters, 0, Integer.MAX_VALUE, costStruId);
    }

    /**
     * 从成本设置结果查询数据，并填入导出列中
     *
     * @param filters
     * @param pageIndex
     * @return
     */
    private List<Map<String, Object>> queryExportData(QFilter[] filters, int pageIndex, int pageSize, Long costStruId) {

        // 构建查询条件
        String selectField = getSelectField();
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        logger.info("CostSetUpExportThread load data begin");
        // Sorting by salary file and then salary item gives a fixed order, so each page index
        // always maps to the same slice of records.
        DynamicObject[] coll =
            BusinessDataServiceHelper.load("pcs_costsetuprst", selectField, filters, "salaryfile.id asc, salaryitem.id asc",
                pageIndex, pageSize);
        logger.info("CostSetUpExportThread load data end");
        // 查出这页数据引擎常量id集合
        List<Long> defCostSetUpConstIds = new ArrayList<>(10);
        for (DynamicObject dy : coll) {
            // 获取分录信息
            DynamicObjectCollection salaryItemEntryDys = dy.getDynamicObjectCollection("entryentity");
            for (DynamicObject salaryItemEntryDy : salaryItemEntryDys) {
                // 获取变量分录标识
                long defCostSetUpConstId = salaryItemEntryDy.getLong("defcostsetupconst.id");
                defCostSetUpConstIds.add(defCostSetUpConstId);
            }
        }

        Map<Long, DynamicObject> constEntryIdMap = CostCommonHelper.getConstEntryIdMap(defCostSetUpConstIds);

        DynamicObjectCollection dimensionEntryColl = CostCommonHelper.getCostStruDimById(costStruId);
        Map<String, DynamicObject> allDimensionMap = CostCommonHelper.getAllDimensionMap(dimensionEntryColl);

        // 根据引擎常量拆解的集合中，构建维度与基础资料id的集合，以便后面批量查询
        Map<String, List<Long>> constQueryResultMap = CostCommonHelper.getConstNeedQueryDbMap(constEntryIdMap, dimensionEntryColl);

        // Base data for all dimensions is resolved once per page and reused by every row built
        // below.
        Map<String, HashMap<String, DynamicObject>> baseDataValueMap = CostCommonHelper.getBaseDataValueMap(constQueryResultMap);

        // Numbering continues from the page offset, e.g. page 2 with size 500 starts at 1000. It
        // then grows by one per emitted row, not per record.
        int rowSeq = pageIndex * pageSize;
        setColumnValue(dataList, coll, constEntryIdMap, allDimensionMap, rowSeq, baseDataValueMap);
        logger.info("CostSetUpExportThread getExportData end , pageIndex :{} ", pageIndex);
        return dataList;
    }

    private String getSelectField() {
        return "caltask,salaryfile,costadapter,enable," + "salaryitem,costitem,entryentity,percentage,aotucostsetupconst,"
            + "defcostsetupconst,isrevealdetail,maxmount,aotucostsetupconstval,defcostsetupconstval";
    }

    /**
     * 给导出列填充数据
     * 
     * @param dataList
     * @param coll
     * @param constEntryIdMap
     * @param allDimensionMap
     * @param rowSeq
     */
    private void setColumnValue(List<Map<String, Object>> dataList, DynamicObject[] coll, Map<Long, DynamicObject> constEntryIdMap,
        Map<String, DynamicObject> allDimensionMap, int rowSeq, Map<String, HashMap<String, DynamicObject>> baseDataValueMap) {
        // 遍历成本设置结果并构建导出数据
        int size = coll.length;
        // A record with three entries yields three rows; a record with no entries still yields a
        // single row.
        for (int i = 0; i < size; i++) {
            DynamicObject costSetUpDy = coll[i];
            DynamicObjectCollection salaryItemEntryDys = costSetUpDy.getDynamicObjectCollection("entryentity");

            if (salaryItemEntryDys.isEmpty()) {
                // With no entry, null is passed for the entry, and every dynamic column is then
                // blanked.
                Map<String, Object> valueMap = CostSetUpExportHelper.setFixColumnValue(rowSeq, null, costSetUpDy);
                setDynamicColumnValue(valueMap);
                rowSeq++;
                dataList.add(valueMap);
            } else {
                for (DynamicObject salaryItemEntryDy : salaryItemEntryDys) {
                    Map<String, Object> valueMap = CostSetUpExportHelper.setFixColumnValue(rowSeq, salaryItemEntryDy, costSetUpDy);
                    setDynamicColumnValueByEntryInfo(constEntryIdMap, allDimensionMap, valueMap, salaryItemEntryDy, baseDataValueMap);
                    dataList.add(valueMap);
                    rowSeq++;
                }
            }
        }

    }

    /**
     * 根据成本设置结果分录信息设置动态列值
     *
     * @param constEntryIdMap
     * @param valueMap
     * @param salaryItemEntryDy
     */
    private void setDynamicColumnValueByEntryInfo(Map<Long, DynamicObject> constEntryIdMap, Map<String, DynamicObject> allDimensionMap,
        Map<String, Object> valueMap, DynamicObject salaryItemEntryDy, Map<String, HashMap<String, DynamicObject>> baseDataValueMap) {
        long defCostSetUpConstId = salaryItemEntryDy.getLong("defcostsetupconst.id");
        // 获取常量分录
        DynamicObject constResult = constEntryIdMap.get(defCostSetUpConstId);
        // Without a matching constant, the dynamic columns of this row are neither filled nor
        // blanked here.
        if (constResult == null) {
            return;
        }
        // 循环遍历动态列
        Iterator<Map.Entry<String, String>> iterator = dynamicColumnMap.entrySet().iterator();
        CostCommonHelper.setDynamicColumnValue(valueMap, constResult, allDimensionMap, iterator, baseDataValueMap);

    }

    private void setDynamicColumnValue(Map<String, Object> valueMap) {
        // 没有分录那么所有的动态列全部为空
        Iterator<Map.Entry<String, String>> iterator = dynamicColumnMap.entrySet().iterator();
        // Every dynamic column key is set to an empty string, so entry-less rows still carry all
        // dynamic columns.
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            valueMap.put(key, "");
        }
    }

}
