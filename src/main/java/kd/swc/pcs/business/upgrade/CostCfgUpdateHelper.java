/*
 * Keeps the display text of cost configuration rows in step with the dimension data they point to,
 * and refreshes employee cost configuration from employee position relations. In the dimension
 * path, updateCostCfgDimValue gathers the segment-store ids used by the config rows and loads
 * those stored constants. It resolves each dimension's stored "id||text" value to the current
 * record's number or name, rewrites any stale constants, and then rebuilds the dot-joined display
 * value on the config rows that use them, all inside one transaction. In the employee path,
 * updateCostEmpCfgValueByEmployee checks several preconditions and then pages through relation
 * rows, handing them to CostCfgUpdateService in partitions.
 */
package kd.swc.pcs.business.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.common.constants.CostExportConstants;

/**
 * Stateless static helper; the only shared state is the logger and the page size constant.
 */
public class CostCfgUpdateHelper {

    private final static Log logger = LogFactory.getLog(CostCfgUpdateHelper.class);
    /**
     * Row count per page when loading hsbs_empposorgrel; above this count the relations are loaded
     * page by page instead of in one call.
     */
    public static final Integer BATCH_SIZE = 10000;

    /**
     * Each early return leaves the data unchanged: no constants found, no cost structure for the
     * adaption, or no constant whose text differs. Any failure inside the transactional part marks
     * the transaction for rollback and is rethrown as KDBizException.
     */
    public static void updateCostCfgDimValue(String billFormId, long costAdaptionId, List<DynamicObject> subCostCfgPartitionList) {
        //根据条件集合过滤出子表集合（只封装了子表的主键、显示字段信息）
        List<Long> segStoreIdList = getSegStoreIdList(billFormId, subCostCfgPartitionList);
        logger.info("CostCfgUpdateHelper getSegStoreIdList size : {}", segStoreIdList.size());
        //计算相关常量主表数据集合
        Map<String, DynamicObject> constIdAndDyModifyMap = CostSetUpHelper.querySegmentObjByIdList(segStoreIdList);
        Collection<DynamicObject> constDyColl = constIdAndDyModifyMap.values();
        if (CollectionUtils.isEmpty(constDyColl)) {
            logger.info("CostCfgUpdateHelper constDyColl is empty, billFormId:{}, costAdaptionId:{}", billFormId, costAdaptionId);
            return;
        }
        // The same constants are queried a second time so this copy keeps the stored segment
        // values, while the first copy is rewritten by updateCostCfgSegStore;
        // isSetCostStruCfgValue compares against this copy.
        Map<String, DynamicObject> constIdAndDyCompareMap = CostSetUpHelper.querySegmentObjByIdList(segStoreIdList);
        //基于调整集合对应的核算结构ID作为查询条件 过滤出需要展示的维度集合
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdaptionId);
        // A null or zero structure id means no dimensions can be resolved, so nothing is updated.
        if (costStruId == null || costStruId == 0) {
            logger.info("CostCfgUpdateHelper costStruId is null, billFormId:{}, costAdaptionId:{}", billFormId, costAdaptionId);
            return;
        }
        //基础资料,辅助属性 查询维表的子表集合
        DynamicObjectCollection dimensionDyColl = CostCommonHelper.getCostStruDimById(costStruId);
        //计算相关常量主表值解析出存储值,并进行分类(维表ID,存储值ID) 去计算相关常量基础资料子表（维表存储）值去比较
        Map<Long, List<Long>> dimIdAndDbValueMap = initDimIdAndDbValueMap(constDyColl, dimensionDyColl);
        //根据维表ID集合去查询维表表单，并基于维表显示字段，得到维表及对应的[存储映射关系]
        Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap = initDimIdAndIdDyMap(dimensionDyColl, dimIdAndDbValueMap);
        // TX.required joins or opens a transaction, so the constant save and the config save
        // commit or roll back together; close in finally also runs on the early return inside the
        // try.
        TXHandle txHandle = TX.required();
        try {
            //比较前后两者的显示值是否一致（每一个子表的每一个维表的显示值），需要更新的计算相关常量行号放入updateSegStoreSet集合中处理
            Set<Long> updateSegStoreSet = new HashSet<>(16);
            updateCostCfgSegStore(updateSegStoreSet, dimensionDyColl, constDyColl, dimIdAndIdDyMap);
            if (CollectionUtils.isEmpty(updateSegStoreSet)) {
                logger.info("CostCfgUpdateHelper updateSegStoreSet is empty, billFormId:{}, costAdaptionId:{}", billFormId, costAdaptionId);
                return;
            }
            //处理"核算相关配置"表单子表信息
            updateCostCfgValue(billFormId, updateSegStoreSet, dimensionDyColl, subCostCfgPartitionList, dimIdAndIdDyMap, constIdAndDyCompareMap);
            logger.info("CostCfgUpdateHelper updateSegStoreSet size : {}, billFormId:{}, costAdaptionId:{}", updateSegStoreSet.size(), billFormId, costAdaptionId);
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error("CostCfgUpdateHelper updateCostCfgValue error", e.getMessage());
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * The "COST" dimension set always drives the main entry; a second entry is refreshed only for
     * the two forms that carry it, with "PRIORITY" for pcs_costitemcfg and "DEFAULT" for
     * pcs_costdeptcfg. For any other form typeNeedShowDimensionColl stays null, and it is never
     * read.
     */
    private static void updateCostCfgValue(String billFormId, Set<Long> updateSegStoreSet, DynamicObjectCollection dimensionDyColl, List<DynamicObject> subCostCfgPartitionList, Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap, Map<String, DynamicObject> constIdAndDyCompareMap) {
        List<DynamicObject> updateCostCfgList = new ArrayList<>(10);
        //根据单据标识获取核算配置类型ID
        Long costCfgTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        //查询子表需要显示的维度集合
        DynamicObjectCollection needShowDimensionEntryColl = CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId, "COST", dimensionDyColl);
        DynamicObjectCollection typeNeedShowDimensionColl = null;
        if ("pcs_costitemcfg".equals(billFormId)) {
            typeNeedShowDimensionColl = CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId, "PRIORITY", dimensionDyColl);
        } else if ("pcs_costdeptcfg".equals(billFormId)) {
            typeNeedShowDimensionColl = CostCfgHelper.getNeedShowDimensionColl(costCfgTypeId, "DEFAULT", dimensionDyColl);
        }
        for (DynamicObject costCfgQueryDy : subCostCfgPartitionList) {
            boolean flag = isSetCostStruCfgValue("costcfgentryentity", "costsegstore.id", "coststrucfgvalue", updateSegStoreSet, costCfgQueryDy, needShowDimensionEntryColl, dimIdAndIdDyMap, constIdAndDyCompareMap);
            boolean typeFlag = false;
            if ("pcs_costitemcfg".equals(billFormId) || "pcs_costdeptcfg".equals(billFormId)) {
                typeFlag = isSetCostStruCfgValue("costcfgtypeentryentity", "costtypesegstore.id", "coststrutypecfgvalue", updateSegStoreSet, costCfgQueryDy, typeNeedShowDimensionColl, dimIdAndIdDyMap, constIdAndDyCompareMap);
            }
            // A header row is saved when either of its entries had at least one display value
            // change; rows with no change are not saved.
            if (flag || typeFlag) {
                updateCostCfgList.add(costCfgQueryDy);
            }
        }
        if (!CollectionUtils.isEmpty(updateCostCfgList)) {
            SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper(billFormId);
            DynamicObject[] updateCostCfgArray = updateCostCfgList.toArray(new DynamicObject[0]);
            costCfgHelper.save(updateCostCfgArray);
         }
    }

    /**
     * Rebuilds the display string of each entry whose segment store was rewritten and reports
     * whether any entry changed. Each shown dimension adds "value." or a " ." placeholder in
     * dimension order, and the final dot is cut off. Example: with dimensions A = "Sales" and B
     * unresolved, the builder holds "Sales. ." and the stored value becomes "Sales. ". The entry
     * objects are changed in place; saving is left to the caller.
     */
    private static boolean isSetCostStruCfgValue(String entryEntityKey, String segStoreIdKey, String costStruCfgValueKey, Set<Long> updateSegStoreSet, DynamicObject costCfgQueryDy, DynamicObjectCollection showDimensionEntryColl, Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap, Map<String, DynamicObject> constIdAndDyCompareMap) {
        // With no dimensions to show, no entry can change, so the row is left as it is.
        if (CollectionUtils.isEmpty(showDimensionEntryColl)) {
            return false;
        }
        boolean isAddFlag = false;
        DynamicObjectCollection costCfgEntryColl = costCfgQueryDy.getDynamicObjectCollection(entryEntityKey);
        for (DynamicObject costCfgEntryDy : costCfgEntryColl) {
            long segStoreId = costCfgEntryDy.getLong(segStoreIdKey);
            // Only entries that point at a constant rewritten in updateCostCfgSegStore are
            // rebuilt.
            if (updateSegStoreSet.contains(segStoreId)) {
                DynamicObject compareConstDy = constIdAndDyCompareMap.get(String.valueOf(segStoreId));
                StringBuilder sb = new StringBuilder();
                boolean flag = false;
                for (DynamicObject needShowDimensionEntryDy : showDimensionEntryColl) {
                    long dimId = needShowDimensionEntryDy.getLong("id");
                    Map<Long, DynamicObject> baseDataIdAndIdDyMap = dimIdAndIdDyMap.get(dimId);
                    // A dimension with no loaded records still takes a slot, so the later values
                    // keep their position in the dotted string.
                    if (CollectionUtils.isEmpty(baseDataIdAndIdDyMap)) {
                        sb.append(' ').append('.');
                        continue;
                    }
                    String idStr = "";
                    String oldValue = "";
                    String storageSetNumber = needShowDimensionEntryDy.getString("storageset.number");
                    String segmentValue = compareConstDy.getString("segment" + storageSetNumber);
                    // The stored form is "id||text"; indexOf > 0 requires a non-empty id before
                    // the separator. Example: "1001||Sales" gives idStr "1001" and oldValue
                    // "Sales"; a value without the separator leaves both empty, so convertId
                    // returns 0 and the slot stays blank.
                    if (segmentValue != null && segmentValue.indexOf("||") > 0) {
                        idStr = segmentValue.substring(0, segmentValue.indexOf("||"));
                        oldValue = segmentValue.substring(segmentValue.indexOf("||") + "||".length());
                    }
                    Long baseDataId = convertId(idStr);
                    if (baseDataId == null || baseDataId == 0) {
                        sb.append(' ').append('.');
                        continue;
                    }
                    DynamicObject baseDataDy = baseDataIdAndIdDyMap.get(baseDataId);
                    String newValue = " ";
                    if (baseDataDy == null) {
                        sb.append(' ').append('.');
                    } else {
                        String displayProperty = needShowDimensionEntryDy.getString("costdimension.displayproperty");
                        // A display property of "1" shows the record's number; any other value
                        // shows its name, matching the field loaded in initDimIdAndIdDyMap.
                        if ("1".equals(displayProperty)) {
                            newValue = baseDataDy.getString("number");
                        } else {
                            newValue = baseDataDy.getString("name");
                        }
                        sb.append(newValue).append('.');
                    }
                    // Compared against the pre-update text from the comparison copy, so a
                    // dimension whose current number or name differs marks both the entry and the
                    // row as changed.
                    if (SWCStringUtils.isNotEmpty(newValue) && !SWCStringUtils.equals(oldValue, newValue)) {
                        flag = true;
                        isAddFlag = true;
                    }
                }
                // The string is written only when at least one dimension changed; otherwise the
                // entry keeps its current value.
                if (flag) {
                    String valResult = sb.toString();
                    if (SWCStringUtils.isNotEmpty(valResult)) {
                        // Drops the trailing dot added after the last dimension.
                        costCfgEntryDy.set(costStruCfgValueKey, valResult.substring(0, valResult.length() - 1));
                    }
                }
            }
        }
        return isAddFlag;
    }

    /**
     * Goes through every constant and every dimension of the structure and rewrites each segment
     * whose current number or name differs from the text stored after "||". Example: "1001||Sales"
     * with the record now named "Sales Dept" becomes "1001||Sales Dept", and the constant id is
     * added to updateSegStoreSet. The set is the output that updateCostCfgValue later reads.
     */
    private static void updateCostCfgSegStore(Set<Long> updateSegStoreSet, DynamicObjectCollection dimensionDyColl, Collection<DynamicObject> constDyColl, Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap) {
        for (DynamicObject constDy : constDyColl) {
            long constId = constDy.getLong("id");
            for (DynamicObject needShowDimensionEntryDy : dimensionDyColl) {
                long dimId = needShowDimensionEntryDy.getLong("id");
                Map<Long, DynamicObject> baseDataIdAndIdDyMap = dimIdAndIdDyMap.get(dimId);
                // Dimensions with no loaded records cannot be resolved and are skipped for every
                // constant.
                if (CollectionUtils.isEmpty(baseDataIdAndIdDyMap)) {
                    continue;
                }
                String idStr = "";
                String oldValue = "";
                String storageSetNumber = needShowDimensionEntryDy.getString("storageset.number");
                String segmentValue = constDy.getString("segment" + storageSetNumber);
                if (segmentValue != null && segmentValue.indexOf("||") > 0) {
                    idStr = segmentValue.substring(0, segmentValue.indexOf("||"));
                    oldValue = segmentValue.substring(segmentValue.indexOf("||") + "||".length());
                }
                Long baseDataId = convertId(idStr);
                if (baseDataId == null || baseDataId == 0) {
                    //如果维表没有值无需更新
                    continue;
                }
                DynamicObject baseDataDy = baseDataIdAndIdDyMap.get(baseDataId);
                String newValue = " ";
                // When the stored id no longer matches a loaded record, newValue stays a single
                // space.
                if (baseDataDy != null) {
                    String displayProperty = needShowDimensionEntryDy.getString("costdimension.displayproperty");
                    if ("1".equals(displayProperty)) {
                        newValue = baseDataDy.getString("number");
                    } else {
                        newValue = baseDataDy.getString("name");
                    }
                }
                if (SWCStringUtils.isNotEmpty(newValue) && !SWCStringUtils.equals(oldValue, newValue)) {
                    constDy.set("segment" + storageSetNumber, baseDataId + "||" + newValue);
                    updateSegStoreSet.add(constId);
                }
            }
        }
        // When any constant changed, the whole collection is saved, including constants that had
        // no change.
        if (!CollectionUtils.isEmpty(updateSegStoreSet)) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsegstore");
            DynamicObject[] constDyArray = constDyColl.toArray(new DynamicObject[0]);
            serviceHelper.save(constDyArray);
        }
    }

    /**
     * 按维度查询维表数据，得到维度ID与(数据ID,数据)的映射
     *
     * @param needShowDimensionEntryColl 维度集合
     * @param dimIdAndDbValueMap 维度ID与存储值ID集合的映射
     */
    private static Map<Long, Map<Long, DynamicObject>> initDimIdAndIdDyMap(DynamicObjectCollection needShowDimensionEntryColl, Map<Long, List<Long>> dimIdAndDbValueMap) {
        Map<Long, Map<Long, DynamicObject>> dimIdAndIdDyMap = new HashMap<>(16);
        for (DynamicObject needShowDimensionEntryDy : needShowDimensionEntryColl) {
            String valueType = needShowDimensionEntryDy.getString("costdimension.valuetype");
            String billNumber = "";
            if ("1".equals(valueType)) {
                // 基础资料
                billNumber = needShowDimensionEntryDy.getString("costdimension.valuesource.id");
            } else if ("2".equals(valueType)) {
                // 辅助资料
                billNumber = "bos_assistantdata_detail";
            }
            String displayProperty = needShowDimensionEntryDy.getString("costdimension.displayproperty");
            String field;
            if ("1".equals(displayProperty)) {
                field = "number";
            } else {
                field = "name";
            }
            Map<Long, DynamicObject> dataIdAndDyMap = new HashMap<>(16);
            long dimId = needShowDimensionEntryDy.getLong("id");
            List<Long> dbValueList = dimIdAndDbValueMap.get(dimId);
            if (!CollectionUtils.isEmpty(dbValueList)) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper(billNumber);
                QFilter filter = new QFilter("id", "in", dbValueList);
                // Only the display field is requested; the result rows are keyed by their id so
                // segment ids can be looked up directly.
                DynamicObject[] queryResult = helper.query(field, new QFilter[]{filter});
                for (DynamicObject queryDy : queryResult) {
                    long id = queryDy.getLong("id");
                    dataIdAndDyMap.put(id, queryDy);
                }
            }
            dimIdAndIdDyMap.put(dimId, dataIdAndDyMap);
        }
        return dimIdAndIdDyMap;
    }

    /**
     * Collects, per dimension id, the record ids found before "||" in the matching segment field
     * of each constant. Ids can repeat when several constants share a value; they only feed an
     * "in" filter. Every dimension gets a list even when all its values are empty or zero.
     */
    private static Map<Long, List<Long>> initDimIdAndDbValueMap(Collection<DynamicObject> constDyColl, DynamicObjectCollection needShowDimensionEntryColl) {
        Map<Long, List<Long>> dimIdAndDbValueMap = new HashMap<>(16);
        for (DynamicObject constDy : constDyColl) {
            for (DynamicObject needShowDimensionEntryDy : needShowDimensionEntryColl) {
                String storageSetNumber = needShowDimensionEntryDy.getString("storageset.number");
                String costSetUpConstVal = constDy.getString("segment" + storageSetNumber);
                String baseDataIdStr = getSegmentValue(costSetUpConstVal);
                Long baseDataId = convertId(baseDataIdStr);
                long dimId = needShowDimensionEntryDy.getLong("id");
                List<Long> baseDataIdList = dimIdAndDbValueMap.get(dimId);
                if (SWCListUtils.isEmpty(baseDataIdList)) {
                    baseDataIdList = new ArrayList<>();
                }
                // Zero comes from convertId for an empty or blank id, meaning the constant has no
                // value in this dimension.
                if (baseDataId == null || baseDataId == 0) {
                    // 当计算相关常量的基础资料维度值为空时,过滤不放入集合
                } else {
                    baseDataIdList.add(baseDataId);
                }
                dimIdAndDbValueMap.put(dimId, baseDataIdList);
            }
        }
        return dimIdAndDbValueMap;
    }

    /**
     * Returns the id part before "||", or "" when the value is null or has no id before the
     * separator.
     */
    private static String getSegmentValue(String costSetUpConstVal) {
        String baseDataIdStr = "";
        if (costSetUpConstVal != null && costSetUpConstVal.indexOf("||") > 0) {
            baseDataIdStr = costSetUpConstVal.substring(0, costSetUpConstVal.indexOf("||"));
        }
        return baseDataIdStr;
    }

    /**
     * 收集"核算相关配置"表单子表中的计算相关常量ID
     *
     * @param billFormId 单据标识
     * @param subCostCfgPartitionList 核算相关配置数据集合
     */
    private static List<Long> getSegStoreIdList(String billFormId, List<DynamicObject> subCostCfgPartitionList) {
        List<Long> segStoreIdList = new ArrayList<>(10);
        for (DynamicObject costCfgDy : subCostCfgPartitionList) {
            addSegStoreIdList("costcfgentryentity", "costsegstore.id", segStoreIdList, costCfgDy);
            if ("pcs_costitemcfg".equals(billFormId) || "pcs_costdeptcfg".equals(billFormId)) {
                addSegStoreIdList("costcfgtypeentryentity", "costtypesegstore.id", segStoreIdList, costCfgDy);
            }
        }
        return segStoreIdList;
    }

    private static void addSegStoreIdList(String entryEntityKey, String segStoreKey, List<Long> segStoreIdList, DynamicObject costCfgDy) {
        DynamicObjectCollection costCfgEntryColl = costCfgDy.getDynamicObjectCollection(entryEntityKey);
        for (DynamicObject costCfgEntryDy : costCfgEntryColl) {
            long costSegStoreId = costCfgEntryDy.getLong(segStoreKey);
            if (costSegStoreId != 0) {
                segStoreIdList.add(costSegStoreId);
            }
        }
    }


    /**
     * Callers treat 0 as "no value": null, empty and single-space input return 0L. Text that is
     * not a valid long stops the whole run with KDBizException instead of being skipped.
     */
    private static Long convertId(String costSetUpConstValVal) {
        Long id = 0L;
        if (StringUtils.isNotEmpty(costSetUpConstValVal) && !StringUtils.equals(costSetUpConstValVal, " ")) {
            try {
                id = Long.valueOf(costSetUpConstValVal);
            } catch (NumberFormatException e) {
                logger.error("CostCfgDimValueUpdateTask convertId error : ", e.getMessage());
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        return id;
    }

    /**
     * 查询已审核的调整集合
     */
    public static DynamicObject[] getAuditCostAdaptionResult() {
        SWCDataServiceHelper costAdaptionHelper = new SWCDataServiceHelper("lcs_costadaption");
        QFilter costAdaptionFilter = new QFilter("status", "=", "C");
        return costAdaptionHelper.query(new QFilter[]{costAdaptionFilter});
    }

    /**
     * 获取核算人员配置数量
     *
     * @param employeeIdList 人员ID集合
     */
    public static int getCostEmpCfgCount(List<Long> employeeIdList) {
        SWCDataServiceHelper costEmpCfgHelper = new SWCDataServiceHelper("pcs_costempcfg");
        QFilter filter = new QFilter("sourcetype.id", "=", SWCCostConstants.COST_TYPE_EMP);
        if (!CollectionUtils.isEmpty(employeeIdList)) {
            filter.and(new QFilter("source.id", "in", employeeIdList));
        }
        return costEmpCfgHelper.count(new QFilter[]{filter});
    }

    /**
     * 基于调整集合对应的人员主表ID更新核算相关配置单人员/人员信息/任职关系子表取值的取值更新值
     *
     * @param employeeIds 人员ID集合
     */
    public static Map<String, Object> updateCostEmpCfgValueByEmployee(List<Long> employeeIds) {
        if (CollectionUtils.isEmpty(employeeIds)) {
            return success(null);
        }
        DynamicObject[] costAdaptionQueryArray = getAuditCostAdaptionResult();
        if (costAdaptionQueryArray == null || costAdaptionQueryArray.length == 0) {
            logger.info("CostEmpCfgUpdateTask getAuditCostAdaptionResult is empty!");
            return success(null);
        }
        int costCfgEmpCount = getCostEmpCfgCount(employeeIds);
        if (costCfgEmpCount == 0) {
            logger.info("CostEmpCfgUpdateTask getCostEmpCfgCount is empty 0");
            return success(null);
        }
        logger.info("updateCostEmpCfgValueByEmployee updateCostEmpCfgValueFromRel is start");
        CostCfgUpdateService costCfgUpdateService = new CostCfgUpdateService();
        // 构造人员的人员任职关系过滤条件
        QFilter empRelFilter = costCfgUpdateService.getEmpPosOrgRelFilterForDate(null, employeeIds);
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsbs_empposorgrel");
        int empRelCount = empHelper.count(new QFilter[]{empRelFilter});
        if (empRelCount == 0) {
            logger.info("updateCostEmpCfgValueByEmployee getEmpPosOrgRelFilter count is empty 0");
            return success(null);
        }
        // The conflict set is computed once for all employees and passed to every batch.
        Set<Long> conflictSet = costCfgUpdateService.getEmpRelConflictSet(employeeIds);
        logger.info("updateCostEmpCfgValueByEmployee empRelCount : {}", empRelCount);
        //两个核算相关配置单（包括人员、人员信息、任职关系）进行更新
        DynamicObject[] relQueryResultArray;
        // Pages are read in "id asc" order so each page index covers a fixed slice. Example: 25000
        // relations with BATCH_SIZE 10000 give ceil(2.5) = 3 pages, 0 to 2.
        if (empRelCount > BATCH_SIZE) {
            int totalPages = (int) Math.ceil(empRelCount * 1.0 / BATCH_SIZE);
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                relQueryResultArray = BusinessDataServiceHelper.load("hsbs_empposorgrel", "id,employee", new QFilter[]{empRelFilter}, "id asc", pageIndex, BATCH_SIZE);
                updateCostEmpCfgValueFromRelBatch(conflictSet, relQueryResultArray);
            }
        } else {
            relQueryResultArray = BusinessDataServiceHelper.load("hsbs_empposorgrel", "id,employee", new QFilter[]{empRelFilter}, "id asc");
            updateCostEmpCfgValueFromRelBatch(conflictSet, relQueryResultArray);
        }
        logger.info("CostEmpCfgUpdateTask updateCostEmpCfgValueFromRel is end");
        return success(null);
    }

    /**
     * Splits one loaded page into sublists of CostExportConstants.PAGE_SIZE, so the service
     * receives bounded groups. A null array is ignored.
     */
    private static void updateCostEmpCfgValueFromRelBatch(Set<Long> conflictSet, DynamicObject[] relQueryResultArray) {
        if (relQueryResultArray == null) {
            return;
        }
        CostCfgUpdateService costCfgUpdateService = new CostCfgUpdateService();
        List<DynamicObject> relQueryResultList = Arrays.asList(relQueryResultArray);
        List<List<DynamicObject>> partitionList = Lists.partition(relQueryResultList, CostExportConstants.PAGE_SIZE);
        for (List<DynamicObject> subpartitionList : partitionList) {
            costCfgUpdateService.updateCostEmpCfgRelValueFromRel(conflictSet, subpartitionList);
        }
    }

    /**
     * Result map used by updateCostEmpCfgValueByEmployee: "success" is always TRUE and "data"
     * holds the given value.
     */
    private static Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    /**
     * Same map as the one-argument form, with an added "message" entry.
     */
    private static Map<String, Object> success(Object data, String msg) {
        Map<String, Object> result = new HashMap(16);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        result.put("message", msg);
        return result;
    }

}
