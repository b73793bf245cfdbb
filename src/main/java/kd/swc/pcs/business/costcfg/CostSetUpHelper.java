/*
 * Provides static helpers around cost allocation setup results (pcs_costsetuprst), their history
 * records (pcs_costsetuprsthis) and the segment-value records (pcs_costsetupconst) that result
 * entries point to, plus form-building and query utilities for the screens that edit them. The
 * central path starts at saveCostUpCustomizeInfo. It snapshots the current result into history on
 * the first edit, rebuilds the result's entries from the dialog rows through packageResultData,
 * reuses or creates segment-value records keyed by an MD5 of the segment id string, and saves
 * everything under one transaction handle. The remaining methods build dynamic entry columns and
 * fields for a cost structure's dimensions, query current and historical cost configuration by
 * adapter, source and task end date, and split "id||name" segment strings. They also restrict
 * calculation-person queries to the current user's salary file scope. Apart from the logger and
 * the resource project name, no state is shared between calls.
 */
package kd.swc.pcs.business.costcfg;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

// 成本分摊设置
public class CostSetUpHelper {
    /**
     * Resource project name passed to every ResManager.loadKDString call here. The labels loaded
     * as "CostSetUpHelper_1" and "CostSetUpHelper_3" are loaded twice, once when the columns are
     * built and once when they are recognized, so both sites must keep the same key and project or
     * createEntryFieldByType stops matching them.
     */
    private static final String SWC_PCS_BUSINESS = "swc-pcs-business";
    private static final Log logger = LogFactory.getLog(CostSetUpHelper.class);

    /**
     * 查询成本结构配置值
     *
     * @param costStruId
     * @return
     */
    private static Map<String, Long> queryCostSetupConstMap(Long costStruId) {
        // Builds a lookup from segmentvalmd5 to record id over every segment-value record of one
        // cost structure, so packageResultData can reuse an existing record instead of creating
        // another one for the same combination. An empty query result gives an empty map.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        QFilter costStruFilter = new QFilter("coststru", "=", costStruId);
        DynamicObject[] costSetUpConstArr = serviceHelper.queryOriginalArray("id,coststru,segmentvalmd5",
                new QFilter[]{costStruFilter});
        Map<String, Long> setUpConstInfoMap = new HashMap<>(costSetUpConstArr.length);
        for (DynamicObject setUpConstObj : costSetUpConstArr) {
            String segmentValMd5 = setUpConstObj.getString("segmentvalmd5");
            Long setUpConstObjId = setUpConstInfoMap.get(segmentValMd5);
            // When several records share one MD5, the first one returned keeps its id and later
            // ones are ignored, so the mapping does not depend on which duplicate comes last.
            if (setUpConstObjId == null) {
                setUpConstInfoMap.put(segmentValMd5, setUpConstObj.getLong("id"));
            }
        }
        return setUpConstInfoMap;
    }

    /**
     * 根据任务ID获取已经处理过的人员档案列表
     *
     * @param calTaskId 计算任务ID
     * @param isDefined true时只查询自定义的结果，false时查询全部
     * @return
     */
    public static List<Long> getExistSalaryFileNumber(long calTaskId, boolean isDefined) {
        // Returns the salary file id of every setup result under one calculation task, in query
        // order and without removing duplicates. With isDefined true, only results whose isdefined
        // flag is "1" are included; packageResultData is what sets that flag when a user
        // customizes a result.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter taskQFilter = new QFilter("caltask.id", "=", calTaskId);
        if (isDefined) {
            taskQFilter.and(new QFilter("isdefined", "=", "1"));
        }
        DynamicObject[] queryResult = helper.query("salaryfile.id", new QFilter[]{taskQFilter});
        List<Long> salaryFileList = new ArrayList<>(queryResult.length);
        for (DynamicObject dynamicObject : queryResult) {
            long salaryFileId = dynamicObject.getLong("salaryfile.id");
            salaryFileList.add(salaryFileId);
        }
        return salaryFileList;
    }

    /**
     * 根据分录ID查询分录信息
     *
     * @param entryPkId
     * @return
     */
    public static Long getEntryInfoByEntryPkId(Long entryPkId, Long costSetUpId) {
        // Reads the defined segment-value id of one result entry with direct SQL. Both the entry
        // id and its parent result id must match, so an entry id that belongs to another result
        // yields nothing. Returns null when no row matches, and only the first row is read.
        String sql = "SELECT FDEFCOSTSETUPCONSTID CONSTID FROM T_PCS_COSTSETUPRSTENT WHERE FENTRYID=? and FID=?";
        DataSet dataSet = DB.queryDataSet(CostSetUpHelper.class.getName(), DBRoute.of("swc"), sql,
                new Object[]{entryPkId, costSetUpId});
        try {
            Iterator<Row> dataSetIterator = dataSet.iterator();
            if (!dataSetIterator.hasNext()) {
                return null;
            }
            Row row = dataSetIterator.next();
            return row.getLong("CONSTID");
        } catch (Exception e) {
            // Any failure while iterating is rethrown as a KDException carrying the SQL error code
            // and the original message.
            throw new KDException(e, BosErrorCode.sQL, String.format(Locale.ROOT, "Error:%s", e.getMessage()));
        } finally {
            // Closing in finally releases the DataSet on every path, including the early null
            // return and the rethrow.
            dataSet.close();
        }
    }

    /**
     * 根据id查询成本结构对象
     *
     * @param constId
     * @return
     */
    public static DynamicObject querySetUpConstObjById(Long constId) {
        // Loads one segment-value record by id with its cost structure and all thirty segment
        // fields, for callers that need the individual segment values behind a stored combination.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        return serviceHelper.queryOne(
                "coststru,segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,"
                        + "segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,"
                        + "segment20,segment21,segment22,segment23,segment24,segment25,segment26,segment27,segment28,"
                        + "segment29,segment30", constId);
    }

    /**
     * 根据id集合查询成本结构对象
     *
     * @param constIdList
     * @return
     */
    public static Map<String, DynamicObject> querySetUpConstObjByIdList(List<Long> constIdList) {
        // Batch form of querySetUpConstObjById. Each loaded record is keyed by its id rendered as
        // a string, so callers holding Long ids must look up with String.valueOf. Ids without a
        // matching record are simply absent from the map.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        DynamicObject[] costConstObjArr = serviceHelper.queryOriginalArray(
                "id,segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,segment10,"
                        + "segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,segment19,"
                        + "segment20,segment21,segment22,segment23,segment24,segment25,segment26,segment27,segment28,"
                        + "segment29,segment30", new QFilter[]{new QFilter("id", "in", constIdList)});
        Map<String, DynamicObject> constObjMap = new HashMap<>(costConstObjArr.length);
        for (DynamicObject costConstObj : costConstObjArr) {
            constObjMap.put(costConstObj.getString("id"), costConstObj);
        }
        return constObjMap;
    }

    /**
     * 根据id集合查询成本结构对象
     *
     * @param constIdList
     * @return
     */
    public static Map<String, DynamicObject> querySegmentObjByIdList(List<Long> constIdList) {
        // Same shape as querySetUpConstObjByIdList, but it reads pcs_costsegstore records and
        // selects the cost structure with the thirty segment fields, again keyed by the id string.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsegstore");
        String properties = "coststru,segment1,segment2,segment3,segment4,segment5,segment6,segment7,segment8,segment9,"
                + "segment10,segment11,segment12,segment13,segment14,segment15,segment16,segment17,segment18,"
                + "segment19,segment20,segment21,segment22,segment23,segment24,segment25,segment26,segment27,"
                + "segment28,segment29,segment30";
        DynamicObject[] costSegStoreArr = serviceHelper.query(properties, new QFilter[]{new QFilter("id", "in", constIdList)});
        Map<String, DynamicObject> constObjMap = new HashMap<>(costSegStoreArr.length);
        for (DynamicObject costSegStore : costSegStoreArr) {
            constObjMap.put(costSegStore.getString("id"), costSegStore);
        }
        return constObjMap;
    }

    /**
     * 分摊自定义弹出框关闭后的回调处理
     *
     * @param event 事件
     * @param view  表单
     */
    public static void saveCostUpCustomizeInfo(ClosedCallBackEvent event, IFormView view) {
        // Callback for the customize dialog. The returned map must carry "costsetupid", which is
        // parsed as a long so a missing value throws NumberFormatException, plus "costitemid" and
        // the row list "costsetupcustomizevalue". An empty or absent row list does not fail:
        // packageResultData then disables the result instead.
        Map<String, Object> returnDataMap = (Map<String, Object>) event.getReturnData();
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) returnDataMap.get("costsetupcustomizevalue");
        Object costSetUpIdObjId = returnDataMap.get("costsetupid");
        Object costItemIdObj = returnDataMap.get("costitemid");

        SWCDataServiceHelper setUpRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter filter = new QFilter("id", "=", Long.parseLong(String.valueOf(costSetUpIdObjId)));

        String selectProperties = SWCEntityServiceHelper.getSelectProperties("pcs_costsetuprst");
        // oristatus is appended so that the loaded object carries it when it is passed back to the
        // save operation.
        selectProperties = selectProperties + ",oristatus";

        // loadOne yields a full object that can be saved back. The result must still exist,
        // because the next line reads its entry collection without a null check.
        DynamicObject setUpRstQueryResult = setUpRstHelper.loadOne(selectProperties, new QFilter[]{filter});
        DynamicObjectCollection setUpRstEntryDys = setUpRstQueryResult.getDynamicObjectCollection("entryentity");

        SWCDataServiceHelper setUpRstHisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        DynamicObject setUpRstHisDy = setUpRstHisHelper.generateEmptyDynamicObject();
        DynamicObjectCollection setUpRstHisEntryDys = setUpRstHisDy.getDynamicObjectCollection("entryentity");
        // Collects every history header saved by this call: at most the first-edit snapshot built
        // below, plus the header that packageResultData always adds.
        DynamicObjectCollection setUpRstHisDys = new DynamicObjectCollection();

        SWCDataServiceHelper setUpConstHelper = new SWCDataServiceHelper("pcs_costsetupconst");

        // 原分摊结果未设置过成本分摊
        long id = setUpRstQueryResult.getLong("id");
        // History rows are found by their costsetuprst link. Only when none exists yet is the
        // pre-edit state copied, stamped with the original createtime, so the untouched original
        // is kept exactly once and later edits do not repeat it.
        QFilter vidFilter = new QFilter("costsetuprst", "=", id);
        DynamicObject[] queryResult = setUpRstHisHelper.query(new QFilter[]{vidFilter});
        if (queryResult.length == 0) {
            setUpResultHisMasterInfo(setUpRstQueryResult, setUpRstHisDy, true);
            setUpResultHisEntryInfo(setUpRstEntryDys, setUpRstHisEntryDys);

            setUpRstHisDys.add(setUpRstHisDy);
        }

        // 清空原单据分录信息，重新加载数据
        setUpRstEntryDys.clear();

        // The returned collection holds only segment-value records created for combinations not
        // yet stored. They are saved last, after both other saves have succeeded.
        DynamicObjectCollection saveSetUpConstDys = packageResultData(resultList, setUpRstQueryResult, setUpRstEntryDys,
                setUpRstHisDys, costItemIdObj);

        // The result save, the history save and the segment-value save all run under this handle,
        // so a failure after the first save can be rolled back with it.
        TXHandle txHandle = TX.required();
        try {
            OperationResult operationResult = invokeSetUpRstSaveOp(setUpRstQueryResult);
            boolean success = operationResult.isSuccess();
            if (success) {
                OperationResult hisOperationResult = invokeSetUpRstHisSaveOp(setUpRstHisDys);
                // A null history result counts as failure too. Failure here marks the already
                // saved result for rollback and only logs the messages, so the user sees no
                // notification from this branch.
                if (hisOperationResult == null || !hisOperationResult.isSuccess()) {
                    txHandle.markRollback();
                    if (hisOperationResult != null) {
                        List<IOperateInfo> allErrorOrValidateInfo = hisOperationResult.getAllErrorOrValidateInfo();
                        for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                            logger.error("CostSetUpList invokeSetUpRstHisSaveOp error{}", operateInfo.getMessage());
                        }
                    }
                } else {
                    // Segment-value records are persisted only once both operations report
                    // success, so entries never end up pointing at records whose save was rolled
                    // back.
                    if (!saveSetUpConstDys.isEmpty()) {
                        setUpConstHelper.save(saveSetUpConstDys);
                    }
                }
            } else {
                // When the main save fails, its error and validation messages are shown to the
                // user and nothing else is saved. No rollback is marked in this branch because
                // nothing was written successfully.
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                    view.showErrorNotification(operateInfo.getMessage());
                }
            }
        } catch (Exception e) {
            // Any exception marks the rollback, logs the stack, and rethrows as a KDBizException
            // with an empty code and the original message.
            txHandle.markRollback();
            logger.error("CostSetUpList pcs_costcustomizescheme closedCallBack saveCostUpCustomizeInfo error!", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            // Closing in finally ends the transaction on every path, applying the rollback mark if
            // one was set.
            txHandle.close();
        }
        // The refresh runs after success and after a shown save failure, but it is skipped when an
        // exception was rethrown.
        view.invokeOperation("refresh");
    }

    /**
     * 执行成本分摊结果历史版本保存操作
     *
     * @param setUpRstHisDys
     * @return
     */
    private static OperationResult invokeSetUpRstHisSaveOp(DynamicObjectCollection setUpRstHisDys) {
        // Saves the collected history headers through the same path as the main record, using the
        // first element's type for reference loading. It returns null for an empty collection,
        // which the caller treats as a failure.
        OperationResult operationResult = null;
        if (!CollectionUtils.isEmpty(setUpRstHisDys)) {
            DynamicObjectType entityType = setUpRstHisDys.get(0).getDynamicObjectType();
            operationResult = invokeSetUpRstHisBatchSaveOp(setUpRstHisDys, entityType);
        }
        return operationResult;
    }

    /**
     * 执行成本分摊结果原单据保存操作
     *
     * @param setUpRstQueryResult
     * @return
     */
    private static OperationResult invokeSetUpRstSaveOp(DynamicObject setUpRstQueryResult) {
        // Wraps the single result in a one-element list so it goes through the shared batch save
        // used for history as well.
        List<DynamicObject> setUpRstQueryResultList = new ArrayList<>(1);
        setUpRstQueryResultList.add(setUpRstQueryResult);

        DynamicObjectType entityType = setUpRstQueryResult.getDynamicObjectType();
        return invokeSetUpRstHisBatchSaveOp(setUpRstQueryResultList, entityType);
    }

    /**
     * Shared save path for results and history headers. It first loads referenced data for the
     * given type so reference fields are populated, then invokes the local "save" operation. The
     * options passed to that operation set ishasright, skipCheckDataPermission and
     * skipCheckSpecialDataPermission to "true". Callers inspect the returned OperationResult for
     * success and for messages.
     */
    private static OperationResult invokeSetUpRstHisBatchSaveOp(List<DynamicObject> setUpRstQueryResultList,
            DynamicObjectType entityType) {
        BusinessDataServiceHelper.loadRefence(setUpRstQueryResultList.toArray(new DynamicObject[0]), entityType);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        DynamicObject[] costSetUpRstArray = setUpRstQueryResultList.toArray(new DynamicObject[0]);
        return opImpl.localInvokeOperation("save", costSetUpRstArray, operateOption);
    }

    /**
     * 设置原单据分录信息到历史表中
     *
     * @param setUpRstEntryDys
     * @param setUpRstHisEntryDys
     */
    private static void setUpResultHisEntryInfo(DynamicObjectCollection setUpRstEntryDys,
            DynamicObjectCollection setUpRstHisEntryDys) {
        // Copies each current entry into a new history entry, numbering seq from 1 in iteration
        // order. Reference fields are read through ".id" and stored as plain long ids in the "_id"
        // fields.
        SWCDataServiceHelper setUpRstHisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        int i = 1;
        for (DynamicObject setUpRstEntryDy : setUpRstEntryDys) {
            DynamicObject setUpRstHisEntryDy = setUpRstHisHelper.generateEmptyEntryDynamicObject("entryentity");

            setUpRstHisEntryDy.set("seq", i++);
            setUpRstHisEntryDy.set("isrevealdetail", setUpRstEntryDy.get("isrevealdetail"));
            setUpRstHisEntryDy.set("percentage", setUpRstEntryDy.get("percentage"));
            setUpRstHisEntryDy.set("maxmount", setUpRstEntryDy.get("maxmount"));
            setUpRstHisEntryDy.set("aotucostsetupconst_id", setUpRstEntryDy.getLong("aotucostsetupconst.id"));
            setUpRstHisEntryDy.set("aotucostsetupconstval", setUpRstEntryDy.get("aotucostsetupconstval"));
            setUpRstHisEntryDy.set("defcostsetupconst_id", setUpRstEntryDy.getLong("defcostsetupconst.id"));
            setUpRstHisEntryDy.set("defcostsetupconstval", setUpRstEntryDy.get("defcostsetupconstval"));

            setUpRstHisEntryDys.add(setUpRstHisEntryDy);
        }
    }

    /**
     * 设置原单据主体信息到历史表中
     *
     * @param setUpRstQueryResult
     * @param setUpRstHisDy
     */
    private static void setUpResultHisMasterInfo(DynamicObject setUpRstQueryResult, DynamicObject setUpRstHisDy,
            boolean isFirstSave) {
        // Fills a history header from a setup result: the ids of the result, salary item, cost
        // item, task, salary file, adapter and country. Creator and modifier are always the
        // current user. With isFirstSave true, both timestamps take the result's own createtime,
        // so the snapshot is dated like the original; with false, both take the current time.
        long id = setUpRstQueryResult.getLong("id");
        long salaryItemId = setUpRstQueryResult.getLong("salaryitem.id");
        long costItemId = setUpRstQueryResult.getLong("costitem.id");

        setUpRstHisDy.set("costsetuprst", id);
        setUpRstHisDy.set("salaryitem_id", salaryItemId);
        setUpRstHisDy.set("costitem_id", costItemId);

        setUpRstHisDy.set("caltask_id", setUpRstQueryResult.getLong("caltask.id"));
        setUpRstHisDy.set("salaryfile_id", setUpRstQueryResult.getLong("salaryfile.id"));
        setUpRstHisDy.set("costadapter_id", setUpRstQueryResult.getLong("costadapter.id"));
        setUpRstHisDy.set("country_id", setUpRstQueryResult.getLong("country.id"));

        long userId = RequestContext.get().getCurrUserId();
        setUpRstHisDy.set("creator_id", userId);
        setUpRstHisDy.set("modifier_id", userId);
        if (isFirstSave) {
            setUpRstHisDy.set("createtime", setUpRstQueryResult.getDate("createtime"));
            setUpRstHisDy.set("modifytime", setUpRstQueryResult.getDate("createtime"));
        } else {
            setUpRstHisDy.set("createtime", new Date());
            setUpRstHisDy.set("modifytime", new Date());
        }
    }

    /**
     * 封装返回数据
     *
     * @param resultList
     * @param setUpRstQueryResult
     * @param setUpRstEntryDys
     */
    private static DynamicObjectCollection packageResultData(List<Map<String, Object>> resultList,
            DynamicObject setUpRstQueryResult, DynamicObjectCollection setUpRstEntryDys,
            DynamicObjectCollection setUpRstHisDys, Object costItemIdObj) {
        // Applies the dialog rows to the loaded result and builds the post-edit history header,
        // returning the segment-value records that still need saving. Cost structure and currency
        // come from the result's cost adapter. Each row yields one new result entry and one
        // history entry with the same seq. Both point to a segment-value id that is either found
        // by MD5 or newly created.
        long costStruId = setUpRstQueryResult.getLong("costadapter.coststru.id");
        long calCurrencyId = setUpRstQueryResult.getLong("costadapter.currency.id");
        // queryCostStruMap supplies field-key to segment-number pairs for setUpConstDyInfo. The
        // MD5 map from queryCostSetupConstMap lets rows that match stored combinations reuse their
        // ids.
        Map<String, String> queryCostStruMap = CostCommonHelper.queryCostStruMap(costStruId);
        Map<String, Long> queryCostSetupConstMap = queryCostSetupConstMap(costStruId);

        SWCDataServiceHelper setUpRstHisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");

        // This header is separate from the first-edit snapshot and describes the state after this
        // edit. It is added to setUpRstHisDys at the end in both branches.
        DynamicObject setUpRstHisDy = setUpRstHisHelper.generateEmptyDynamicObject();
        DynamicObjectCollection setUpRstHisEntryDys = setUpRstHisDy.getDynamicObjectCollection("entryentity");

        // New result entries are created with the type of the cleared collection, so they belong
        // to the same entry entity as the rows they replace.
        DynamicObjectType dynamicObjectType = setUpRstEntryDys.getDynamicObjectType();

        DynamicObjectCollection saveSetUpConstDys = new DynamicObjectCollection();

        // 设置单据状态为自定义
        setUpRstQueryResult.set("isdefined", Boolean.TRUE);
        setUpRstQueryResult.set("costitem_id", costItemIdObj);
        // With no rows, the result is disabled with enable "0", and its history header has no
        // entries and carries current timestamps.
        if (SWCListUtils.isEmpty(resultList)) {
            setUpResultHisMasterInfo(setUpRstQueryResult, setUpRstHisDy, false);

            setUpRstQueryResult.set("enable", "0");
        } else {
            int i = 1;
            // Sum of each row's decimal10007 proportion, later compared with 100 by
            // setCostSetUpEnable; rows whose proportion renders as an empty string are left out.
            BigDecimal costCfgTotal = BigDecimal.ZERO;
            for (Map<String, Object> customizeMap : resultList) {
                Object calCostProportion = customizeMap.get("decimal10007");
                String calCostProportionStr = String.valueOf(calCostProportion);
                if (SWCStringUtils.isNotEmpty(calCostProportionStr)) {
                    costCfgTotal = costCfgTotal.add(new BigDecimal(calCostProportionStr));
                }

                String costStruCfgValue = String.valueOf(customizeMap.get("defcostsetupconstvalueresult"));

                String costSetUpConstSegmentIdVal = String.valueOf(customizeMap.get("costsetupconstsegmentidval"));

                // 分摊金额自定义列表中的自定义值
                String costStruCfgValueMd5 = SWCStringUtils.getMD5str(costSetUpConstSegmentIdVal);

                Long costSetupConstId = queryCostSetupConstMap.get(costStruCfgValueMd5);
                // For an unknown combination, a new record is built with a pre-generated id, so
                // both entries below can reference it before it is saved.
                if (costSetupConstId == null) {
                    costSetupConstId = setUpConstDyInfo(costStruId, queryCostStruMap, saveSetUpConstDys, customizeMap,
                            costStruCfgValue, costStruCfgValueMd5, costSetUpConstSegmentIdVal);
                }

                DynamicObject setUpRstHisEntryDy = setUpRstHisHelper.generateEmptyEntryDynamicObject("entryentity");
                // The header is refilled with current timestamps, then the cost item from the
                // dialog overrides the copied one as a Long. A non-numeric costitemid therefore
                // throws NumberFormatException here.
                setUpResultHisMasterInfo(setUpRstQueryResult, setUpRstHisDy, false);
                setUpRstHisDy.set("costitem_id", Long.valueOf(String.valueOf(costItemIdObj)));
                // One seq per row, starting at 1, is shared by the history entry and the result
                // entry so the two stay aligned.
                int seq = i++;
                setUpResultEntryCommonInfo(customizeMap, costStruCfgValue, costSetupConstId, setUpRstHisEntryDy, seq);


                setUpRstHisEntryDys.add(setUpRstHisEntryDy);

                DynamicObject newSetUpRstEntryDy = new DynamicObject(dynamicObjectType);
                setUpResultEntryCommonInfo(customizeMap, costStruCfgValue, costSetupConstId, newSetUpRstEntryDy, seq);

                // Only result entries carry the calculation currency, which is taken from the cost
                // adapter.
                newSetUpRstEntryDy.set("calcurrency_id", calCurrencyId);

                setUpRstEntryDys.add(newSetUpRstEntryDy);

            }
            // enable is derived from the proportion total over all rows.
            setCostSetUpEnable(setUpRstQueryResult, costCfgTotal);
        }

        setUpRstHisDys.add(setUpRstHisDy);
        return saveSetUpConstDys;
    }

    /**
     * 设置单据是否生效
     *
     * @param setUpRstQueryResult
     * @param costCfgTotal
     */
    private static void setCostSetUpEnable(DynamicObject setUpRstQueryResult, BigDecimal costCfgTotal) {
        // Compares the proportion total with 100. Rows of 30 and 70 give 100 and set "1"; rows of
        // 30 and 50 give 80 and set "10"; rows of 60 and 50 give 110 and set "0". An empty row
        // list never reaches here; packageResultData sets "0" directly.
        if (costCfgTotal.compareTo(new BigDecimal("100")) < 0) {
            setUpRstQueryResult.set("enable", "10");
        } else if (costCfgTotal.compareTo(new BigDecimal("100")) == 0) {
            setUpRstQueryResult.set("enable", "1");
        } else {
            setUpRstQueryResult.set("enable", "0");
        }
    }

    /**
     * 组织成本结构配置值单据信息用于保存
     *
     * @param costStruId
     * @param queryCostStruMap
     * @param saveSetUpConstDys
     * @param customizeMap
     * @param costStruCfgValue
     * @param costStruCfgValueMd5
     * @param costSetUpConstSegmentIdVal
     */
    private static Long setUpConstDyInfo(long costStruId, Map<String, String> queryCostStruMap,
            DynamicObjectCollection saveSetUpConstDys, Map<String, Object> customizeMap, String costStruCfgValue,
            String costStruCfgValueMd5, String costSetUpConstSegmentIdVal) {
        // Builds a new segment-value record for one combination. Its id comes from ORM.genLongId
        // before any save, so it can be returned and referenced right away. The record stores the
        // display value, the id string, and the MD5 that queryCostSetupConstMap later looks up,
        // with creator, modifier and current timestamps.
        Iterator<Map.Entry<String, String>> iterator = queryCostStruMap.entrySet().iterator();

        SWCDataServiceHelper consHelper = new SWCDataServiceHelper("pcs_costsetupconst");
        DynamicObject setUpConstDy = consHelper.generateEmptyDynamicObject();
        Long costSetupConstObjId = ORM.create().genLongId(setUpConstDy.getDataEntityType());
        setUpConstDy.set("id", costSetupConstObjId);

        setUpConstDy.set("coststru", costStruId);
        setUpConstDy.set("segmentval", costStruCfgValue);
        setUpConstDy.set("segmentidval", costSetUpConstSegmentIdVal);
        setUpConstDy.set("segmentvalmd5", costStruCfgValueMd5);
        setUpConstDy.set("createtime", new Date());
        setUpConstDy.set("modifytime", new Date());
        long userId = RequestContext.get().getCurrUserId();
        setUpConstDy.set("creator", userId);
        setUpConstDy.set("modifier", userId);
        // Each queryCostStruMap pair maps a dialog field key to a segment number. For example, a
        // pair ("k", "3") copies customizeMap.get("k") into segment3, so segments not named by the
        // structure stay unset.
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String fieldKey = next.getKey();
            String numberValue = next.getValue();
            Object object = customizeMap.get(fieldKey);
            setUpConstDy.set("segment" + numberValue, object);
        }
        // The record is only collected here; saveCostUpCustomizeInfo persists it after the other
        // saves succeed.
        saveSetUpConstDys.add(setUpConstDy);
        return costSetupConstObjId;
    }

    /**
     * 设置分摊金额自定义公共信息
     *
     * @param customizemap
     * @param costStruCfgValue
     * @param costSetupConstId
     * @param setUpRstHisEntryDy
     * @param seq
     */
    private static void setUpResultEntryCommonInfo(Map<String, Object> customizemap, String costStruCfgValue,
            Long costSetupConstId, DynamicObject setUpRstHisEntryDy, int seq) {
        // Fills the fields shared by result and history entries. isrevealdetail is true only when
        // checkbox10006 renders as "true" ignoring case, so an absent value gives false.
        // percentage needs decimal10007 to be a numeric string, or the BigDecimal constructor
        // throws NumberFormatException. The auto and defined segment-value fields both receive the
        // same id and value, so the entry reflects only the dialog's choice.
        setUpRstHisEntryDy.set("seq", seq);
        setUpRstHisEntryDy.set("isrevealdetail", Boolean.valueOf(String.valueOf(customizemap.get("checkbox10006"))));
        setUpRstHisEntryDy.set("percentage", new BigDecimal(String.valueOf(customizemap.get("decimal10007"))));

        setUpRstHisEntryDy.set("aotucostsetupconst_id", costSetupConstId);
        setUpRstHisEntryDy.set("aotucostsetupconstval", costStruCfgValue);
        setUpRstHisEntryDy.set("defcostsetupconst_id", costSetupConstId);
        setUpRstHisEntryDy.set("defcostsetupconstval", costStruCfgValue);
    }

    /**
     * 在维度列前添加固定列
     *
     * @param dimensionObjList
     * @param type
     * @return
     */
    public static List<DynamicObject> addNewFixColumn(List<DynamicObject> dimensionObjList, String type) {
        // Prepends fixed columns to the dimension columns. For type "0", the order is 10001,
        // 10004, 10002 and then the dimensions; any other type gives 10002 and then the
        // dimensions. These ids become field keys in createEntryFieldByType, so a dimension with
        // the same id would produce a duplicate key.
        DynamicObjectType dynamicObjectType = CostCommonHelper.getDynamicObjectType(dimensionObjList);
        List<DynamicObject> newColumnList = new ArrayList<>();
        if ("0".equals(type)) {
            DynamicObject costObjColumn = new DynamicObject(dynamicObjectType);
            costObjColumn.set("id", "10001");
            costObjColumn
                    .set("name", ResManager.loadKDString("成本对象", "CostSetUpHelper_0", SWC_PCS_BUSINESS, new Object[0]));
            newColumnList.add(costObjColumn);

            DynamicObject typeColumn = new DynamicObject(dynamicObjectType);
            typeColumn.set("id", "10004");
            typeColumn.set("name", ResManager.loadKDString("类型", "CostSetUpHelper_3", SWC_PCS_BUSINESS, new Object[0]));
            newColumnList.add(typeColumn);
        }
        DynamicObject percentColumn = new DynamicObject(dynamicObjectType);
        percentColumn.set("id", "10002");
        percentColumn.set("name",
                ResManager.loadKDString("百分比(%)", "CostSetUpHelper_1", SWC_PCS_BUSINESS, new Object[0]));
        newColumnList.add(percentColumn);

        // dimensionObjList must be non-null; an empty list yields only the fixed columns.
        if (!dimensionObjList.isEmpty()) {
            newColumnList.addAll(dimensionObjList);
        }
        return newColumnList;
    }

    /**
     * Fills an entry container with one field per column: the fixed columns first, then the cost
     * structure's dimensions in the order getSortedDimensionList returns them. Null field aps are
     * skipped.
     */
    public static void dynamicCreateEntryApItem(EntryAp dynamicEntryAp, EntityMetadata entityMetadata, Long costStruId,
            String type) {
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, null, "");
        List<DynamicObject> newColumnList = addNewFixColumn(dimensionObjList, type);
        for (DynamicObject dynamicObject : newColumnList) {
            EntryFieldAp groupAp = createEntryFieldByType(entityMetadata, dynamicObject);
            if (groupAp != null) {
                dynamicEntryAp.getItems().add(groupAp);
            }
        }
    }

    /**
     * Creates an empty entry container with a fixed layout: half width, neither growing nor
     * shrinking, 40px rows, and order/filter setting 1. dynamicCreateEntryApItem adds its items.
     */
    public static EntryAp createDynamicEntryAp(String key) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        entryAp.setOrderAndFilter(1);
        entryAp.setWidth(new LocaleString("50%"));
        entryAp.setGrow(0);
        entryAp.setShrink(0);
        entryAp.setRowHeight("40px");
        return entryAp;
    }

    /**
     * Builds a text field whose id and key are the column id, with the column name as placeholder
     * and an empty default. The percent and type columns are recognized by comparing the name with
     * the localized labels, so matching follows the current language, and any dimension bearing
     * the same name gets the same treatment.
     */
    public static EntryFieldAp createEntryFieldByType(EntityMetadata entityMetadata, DynamicObject dimensionObj) {
        String dimensionName = dimensionObj.getString("name");
        String dimensionId = dimensionObj.getString("id");
        EntryFieldAp entryFieldAp = CostCustomCreateEntryHelper.createEntryFieldAp(dimensionName, dimensionId);
        TextField field = new TextField();
        field.setId(dimensionId);
        field.setKey(dimensionId);
        field.setEmptyText(new LocaleString(dimensionName));
        field.setEnableNull(false);
        field.setLockedEmptyTip(new LocaleString(""));
        field.setDefValue("");

        field.setEntityMetadata(entityMetadata);
        entryFieldAp.setField(field);
        String porName = ResManager.loadKDString("百分比(%)", "CostSetUpHelper_1", SWC_PCS_BUSINESS, new Object[0]);
        if (porName.equals(dimensionName)) {
            entryFieldAp.setTextAlign("right");
        }
        String name = ResManager.loadKDString("类型", "CostSetUpHelper_3", SWC_PCS_BUSINESS, new Object[0]);
        if (name.equals(dimensionName)) {
            // The type column gets a text tip shown on hover that describes where its values come
            // from.
            Tips tips = new Tips();
            tips.setContent(new LocaleString(ResManager.loadKDString(
                    "分为行政组织层级上的兜底成本设置、薪酬项目层级上的优先成本设置、各层级上的成本设置，以及人力成本维度组合中设置的默认取值规则匹配的默认值。",
                    "CostSetUpHelper_5", SWC_PCS_BUSINESS, new Object[0])));
            tips.setType("text");
            tips.setTriggerType("hover");
            entryFieldAp.setCtlTips(tips);
        }

        return entryFieldAp;
    }

    /**
     * Registers a text property named by the column id, the same id createEntryFieldByType uses as
     * field key, flagged with setDbIgnore(true) and empty defaults. identifying must name an
     * entity in newMainType.getAllEntities(); otherwise entityType is null and the registration
     * throws NullPointerException.
     */
    public static void createPropByType(MainEntityType newMainType, DynamicObject dimensionObj, String identifying) {
        String dimensionId = dimensionObj.getString("id");
        String dimensionName = dimensionObj.getString("name");
        TextProp textProp = new TextProp();

        textProp.setName(dimensionId);
        textProp.setDisplayName(new LocaleString(dimensionName));
        textProp.setDefaultValue("");
        textProp.setDbIgnore(true);
        textProp.setDefValue("");
        textProp.setAlias(null);
        EntityType entityType = newMainType.getAllEntities().get(identifying);
        entityType.registerSimpleProperty(textProp);
    }

    /**
     * 查询人员档案
     *
     * @return DynamicObject
     */
    public static DynamicObject querySalaryFile(long salaryFileId) {
        // Loads one salary file with number, name, admin org name, employee group, position and
        // org relation, and employee.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectProperties =
                "number,name,adminorg.name,empgroup,empposorgrel.adminorg,empposorgrel.position,employee";
        return serviceHelper.queryOne(selectProperties, salaryFileId);
    }

    /**
     * 根据计算任务和人员档案ID获取薪酬任务人员表信息
     *
     * @param calTaskId
     * @param salaryFileId
     * @return
     */
    public static DynamicObject getCalPersonDyByTaskFileId(Long calTaskId, Long salaryFileId) {
        // Finds the calculation person row for one salary file inside one task; both conditions
        // must hold, and only the first match is returned.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "=", salaryFileId);
        salaryFileFilter.and(new QFilter("caltask.id", "=", calTaskId));
        String selectProperties = "id,salaryfile,empposorgrelsndet.position,empposorgrelsndet.adminorg";
        return serviceHelper.queryOne(selectProperties, new QFilter[]{salaryFileFilter});
    }

    /**
     * 查询分摊档业务对象
     *
     * @param costBizObjIdList
     * @return
     */
    public static Map<String, String> queryCostBizObjMap(List<Long> costBizObjIdList) {
        // Maps cost business object ids, as strings, to names. The LinkedHashMap keeps the order
        // of the "index" sort, so callers can iterate in display order.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costbizobj");
        QFilter idFilter = new QFilter("id", "in", costBizObjIdList);
        DynamicObject[] costBizObjArr = serviceHelper.query("id,name", new QFilter[]{idFilter}, "index");
        Map<String, String> costBizObjIdRefNameMap = new LinkedHashMap<>(costBizObjArr.length);
        for (DynamicObject costBizObj : costBizObjArr) {
            costBizObjIdRefNameMap.put(costBizObj.getString("id"), costBizObj.getString("name"));
        }

        return costBizObjIdRefNameMap;
    }

    /**
     * 计算任务结束日期匹配历史生效状态的配置数据
     *
     * @param costAdapterId 成本分摊档
     * @param sourceIds     来源
     * @param calTaskEndDate 计算任务结束日期
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryCostCfgHis(Long costAdapterId, Long[] sourceIds, Date calTaskEndDate,
            List<Long> boidList) {
        // Returns enabled historical versions (iscurrentversion "0", datastatus "1" or "0") of
        // cost configuration for one adapter, limited to the given sources and business ids. A
        // version matches only when bsed is on or before the task end date and bsled is on or
        // after it, so both bounds are inclusive.
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("pcs_costcfg");
        QFilter costAdapterQFilter = new QFilter("costadapter.id", "=", costAdapterId);
        costAdapterQFilter.and(new QFilter("source", "in", sourceIds));
        costAdapterQFilter.and(new QFilter("datastatus", "in", new String[]{"1", "0"}));
        costAdapterQFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        costAdapterQFilter.and(new QFilter("bsled", ">=", calTaskEndDate));
        costAdapterQFilter.and(new QFilter("iscurrentversion", "=", "0"));
        costAdapterQFilter.and(new QFilter("enable", "=", "1"));
        costAdapterQFilter.and(new QFilter("boid", "in", boidList));
        String fieldKey = "id,boid,sourcetype,source,creatorobj,calcostproportion,coststrucfgvalue,costsegstore,costcfgtypeproportion,"
                + "costtypesegstore,coststrutypecfgvalue";
        return costCfgHelper.query(fieldKey, new QFilter[]{costAdapterQFilter});
    }

    /**
     * 查询当前版本的配置数据
     *
     * @param costAdapterId 成本分摊档
     * @param sourceIds     来源
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryCostCfgCurrent(Long costAdapterId, Long[] sourceIds) {
        // Returns only the enabled current version of each configuration for the adapter and
        // sources, with no date or status condition.
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("pcs_costcfg");
        QFilter costAdapterQFilter = new QFilter("costadapter.id", "=", costAdapterId);
        costAdapterQFilter.and(new QFilter("source", "in", sourceIds));
        costAdapterQFilter.and(new QFilter("iscurrentversion", "=", "1"));
        costAdapterQFilter.and(new QFilter("enable", "=", "1"));
        String fieldKey = "id,boid,sourcetype,createorg";
        return costCfgHelper.query(fieldKey, new QFilter[]{costAdapterQFilter});
    }

    /**
     * 查询成本分摊档生效的行政组织成本配置
     * @param costAdapterId
     * @return
     */
    public static DynamicObject[] getEnableCostDeptCfgByAdapterId(Long costAdapterId) {
        // Returns the enabled current-version admin-org cost configuration of one adapter,
        // matching sourcetype against COST_TYPE_DEPT.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costdeptcfg");
        QFilter filter = new QFilter("costadapter", "=", costAdapterId);
        filter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT));
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("enable", "=", "1"));
        return serviceHelper.query("id,source.id,boid,sourcetype,createorg", new QFilter[]{filter});
    }

    /**
     * 查询历史行政组织成本配置数据
     *
     * @param costAdapterId  成本分摊档
     * @param calTaskEndDate 计算任务结束日期
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryAdminOrgCostCfgHis(long costAdapterId, Date calTaskEndDate) {
        // Historical admin-org configuration effective at the task end date, reading only the
        // source field.
        SWCDataServiceHelper costDeptCfgHelper = new SWCDataServiceHelper("pcs_costdeptcfg");
        QFilter costAdapterQFilter = getCostDeptCfgHisFilter(costAdapterId, calTaskEndDate);
        return costDeptCfgHelper.query("source", new QFilter[]{costAdapterQFilter});
    }

    /**
     * 生成行政组织成本配置的成本档历史版本filter
     * @param costAdapterId
     * @param calTaskEndDate
     * @return
     */
    private static QFilter getCostDeptCfgHisFilter(long costAdapterId, Date calTaskEndDate) {
        // Shared filter for both admin-org history queries: enabled historical versions with
        // datastatus "1" or "0", of the dept source type, whose bsed to bsled range contains the
        // task end date inclusively.
        QFilter costAdapterQFilter = new QFilter("costadapter.id", "=", costAdapterId);
        costAdapterQFilter.and(new QFilter("datastatus", "in", new String[]{"1", "0"}));
        costAdapterQFilter.and(new QFilter("bsed", "<=", calTaskEndDate));
        costAdapterQFilter.and(new QFilter("bsled", ">=", calTaskEndDate));
        costAdapterQFilter.and(new QFilter("iscurrentversion", "=", "0"));
        costAdapterQFilter.and(new QFilter("enable", "=", "1"));
        costAdapterQFilter.and(new QFilter("sourcetype.id", "=", SWCCostConstants.COST_TYPE_DEPT));
        return costAdapterQFilter;
    }

    /**
     * 根据时间和bizIds查询历史行政组织成本配置数据
     * @param costAdapterId
     * @param calTaskEndDate
     * @param enableIdList
     * @return
     */
    public static DynamicObject[] queryAdminOrgCostCfgHisByBoId(long costAdapterId, Date calTaskEndDate, List<Long> enableIdList) {
        // Same as queryAdminOrgCostCfgHis, further limited to the given business ids and also
        // returning sourcetype and createorg.
        SWCDataServiceHelper costDeptCfgHelper = new SWCDataServiceHelper("pcs_costdeptcfg");
        QFilter costAdapterQFilter = getCostDeptCfgHisFilter(costAdapterId, calTaskEndDate);
        costAdapterQFilter.and(new QFilter("boid", "in", enableIdList));
        return costDeptCfgHelper.query("source,sourcetype,createorg", new QFilter[]{costAdapterQFilter});
    }

    /**
     * 根据成本分摊设置主键id查询成本分摊设置
     *
     * @param costSetUpId
     * @return
     */
    public static DynamicObject queryCostSetUpObjBykId(Long costSetUpId) {
        // Loads the main references of one setup result plus its percentage and auto segment-value
        // reference.
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetupRstHelper.queryOne("id,salaryitem,salaryfile,costadapter,caltask,percentage,aotucostsetupconst", costSetUpId);
    }

    /**
     * 根据成本分摊设置主键id判断成本分摊设置是否存在，存在为true
     *
     * @param costSetUpId
     * @return
     */
    public static boolean isExistSetUp(Long costSetUpId) {
        // True when a setup result with this id exists.
        SWCDataServiceHelper costSetupRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        return costSetupRstHelper.isExists(costSetUpId);
    }


    /**
     *  根据分摊结果ID获取成本核算成本结构
     * @param costSetUpId
     * @return
     */
    public static DynamicObject queryCostSetUpByPkId(Long costSetUpId) {
        // Loads a setup result's id and the cost structure of its cost adapter.
        SWCDataServiceHelper setUpRstHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        QFilter filter = new QFilter("id", "=", costSetUpId);
        return setUpRstHelper.queryOne("id,costadapter.coststru", new QFilter[]{filter});
    }

    /**
     * 取基础数据段名称
     *
     * @param segmentVal 成本对象字符串
     * @return
     */
    public static String getNameVal(String segmentVal) {
        // Returns the text after the first "||". For example, "7||abc" gives "abc", "7||null"
        // gives an empty string, and a value without "||" is returned unchanged; null or empty
        // input gives an empty string.
        if (SWCStringUtils.isEmpty(segmentVal)) {
            return "";
        }
        if (segmentVal.contains("||")) {
            String segmentValue = segmentVal.substring(segmentVal.indexOf("||") + 2);
            if ("null".equals(segmentValue)) {
                return "";
            }
            return segmentValue;
        }
        return segmentVal;
    }

    /**
     * 取基础数据段id
     *
     * @param segStoreValue 成本对象存储值
     * @return
     */
    public static String getIdVal(String segStoreValue) {
        // Counterpart of getNameVal that returns the text before the first "||". For example,
        // "7||abc" gives "7", "null||abc" gives an empty string, and a value without "||" is
        // returned unchanged.
        if (SWCStringUtils.isEmpty(segStoreValue)) {
            return "";
        }
        if (segStoreValue.contains("||")) {
            String segmentValue = segStoreValue.substring(0, segStoreValue.indexOf("||"));
            if ("null".equals(segmentValue)) {
                return "";
            }
            return segmentValue;
        }
        return segStoreValue;
    }

    /**
     * 打开薪酬任务表单
     *
     * @param parentPageId
     * @param calTaskId    计算任务ID
     * @return
     */
    public static ListShowParameter getCalTableListForm(String parentPageId, long calTaskId) {
        // Builds the parameters for opening the task's calculation person list in a new main tab,
        // or returns null when the task does not exist. Task fields are copied into custom
        // parameters, with some renamed on the way: calCount becomes calTimes and calPeriodVId
        // becomes calPeriodId. The view is read-only and split-paged, and the salary item columns
        // are hidden.
        Map<String, String> taskInfo = getTaskInfo(calTaskId);
        if (taskInfo == null) {
            return null;
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("hsas_calpersonlist");
            showParameter.setBillFormId("hsas_calperson");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
            showParameter.setCustomParam("payrolltaskdataid", calTaskId);
            showParameter.setCustomParam("org", taskInfo.get("orgId"));
            showParameter.setCustomParam("name", taskInfo.get("name"));
            showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
            showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
            showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
            showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
            showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
            showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
            showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
            showParameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));
            showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
            showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
            showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
            showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));
            showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
            showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
            showParameter.setCustomParam("countryId", taskInfo.get("countryId"));

            showParameter.setCustomParam("isEdit", Boolean.FALSE);
            showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
            showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);

            showParameter.setCustomParam("notShowColumns", null);
            showParameter.setCustomParam("editColumns", null);
            showParameter.setCustomParam("isShowSalaryItem", Boolean.FALSE);

            // The page id is built only from the parent page and the task id, so opening the same
            // task again from the same parent produces the same page id.
            showParameter.setPageId(parentPageId + "bill" + calTaskId);
            return showParameter;
        }
    }

    /**
     * 根据任务ID获取任务信息
     *
     * @param taskId
     * @return
     */
    private static Map<String, String> getTaskInfo(Long taskId) {

        // Reads one payroll task and returns its fields as strings under the keys
        // getCalTableListForm expects, or null when the task is not found. The country id is read
        // as a long and then converted with String.valueOf.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        Map<String, String> map = new HashMap(16);
        DynamicObject dy = helper.queryOne(
                "org.id,number,name,startdate,enddate,calcount,calrule.id,calrulev.id,org.name,taskstatus,country.id,"
                        + "payrollgroup.id,payrolldate,payrollgroupv.id,tasktype,payrollscenev.id,period.id,callistviewv.id", taskId);
        if (null == dy) {
            return null;
        } else {
            String orgStr = dy.getString("org.id");
            String name = dy.getString("name");
            String startDate = dy.getString("startdate");
            String endDate = dy.getString("enddate");
            String calCount = dy.getString("calcount");
            String calRuleId = dy.getString("calrule.id");
            String calRuleVId = dy.getString("calrulev.id");
            String orgName = dy.getString("org.name");
            String taskstatus = dy.getString("taskstatus");
            String calListViewVid = dy.getString("callistviewv.id");
            long countryId = dy.getLong("country.id");
            String calTaskType = dy.getString("tasktype");
            String payRollSceneId = dy.getString("payrollscenev.id");
            String calPeriodId = dy.getString("period.id");
            map.put("payrolltaskdatanumber", dy.getString("number"));
            map.put("orgId", orgStr);
            map.put("name", name);
            map.put("startdate", startDate);
            map.put("enddate", endDate);
            map.put("calCount", calCount);
            map.put("calRuleId", calRuleId);
            map.put("calRuleVId", calRuleVId);
            map.put("orgName", orgName);
            map.put("taskstatus", taskstatus);
            map.put("countryId", String.valueOf(countryId));
            map.put("payrollgroup", dy.getString("payrollgroup.id"));
            map.put("payrollgroupv", dy.getString("payrollgroupv.id"));
            map.put("payrolldate", dy.getString("payrolldate"));
            map.put("calTaskType", calTaskType);
            map.put("payRollSceneVId", payRollSceneId);
            map.put("calPeriodVId", calPeriodId);
            map.put("calListViewVid", calListViewVid);
            return map;
        }
    }

    /**
     * userId must be a numeric string, since Long.valueOf throws NumberFormatException otherwise,
     * including on null. Returns null when no user has that id.
     */
    public static String getUserNameById(String userId) {
        DynamicObject lockUser = getUserDyById(Long.valueOf(userId));
        if (null != lockUser) {
            return lockUser.getString("name");
        }
        return null;
    }

    /**
     * 根据用户ID查询用户信息
     *
     * @param userId
     * @return DynamicObject
     */
    public static DynamicObject getUserDyById(Long userId) {
        // Loads a user's name and number by id.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_user");
        QFilter[] filters = {new QFilter("id", "=", userId)};
        return helper.queryOne("name,number", filters);
    }

    /**
     * 日期转换
     *
     * @param calTaskEndDate
     * @return Date
     */
    public static Date convertDate(Date calTaskEndDate) {
        // Drops the time of day by formatting to yyyy-MM-dd and parsing back, so a date in the
        // afternoon becomes midnight of the same day. A parse failure is logged and rethrown as a
        // KDBizException.
        String format = SWCDateTimeUtils.format(calTaskEndDate, "yyyy-MM-dd");
        try {
            return SWCDateTimeUtils.parseDate(format);
        } catch (ParseException e) {
            logger.error("CostSetUpHelper convertDate error:", e.getMessage());
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * Returns the salary file ids of the task's calculation persons. A null or empty fileIds
     * applies no file condition, so the whole task is covered. The current user's management scope
     * is always applied before the query.
     */
    public static List<Long> getFileIdsByTask(Long taskId, List<Long> fileIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", taskId);
        if (fileIds != null && fileIds.size() != 0) {
            filter.and(new QFilter("salaryfile.id", "in", fileIds));
        }
        // 加上管理范围过滤
        addCostAllocationSalaryFileFilter(filter);
        DynamicObjectCollection datas = helper.queryOriginalCollection("salaryfile.id", new QFilter[]{filter});
        return datas.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());
    }

    /**
     * 创建/编辑界面人员管理范围权限处理
     *
     * @param calPersonFilter
     */
    private static void addCostAllocationSalaryFileFilter(QFilter calPersonFilter) {
        // Narrows a calculation person filter to the salary files allowed by the current user's
        // data rule. A null rule leaves the filter unchanged.
        long currUserId = RequestContext.get().getCurrUserId();
        // 人员姓名管理范围
        QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
                "1ANC8T4UC434", "pcs_costsetuprst",
                "salaryfile", "47150e89000000ac");
        if (salaryFileFilter != null) {
            logger.info("addCostAllocationSalaryFileFilterForm...{0}", salaryFileFilter.toString());
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            // 管理范围内人员档案数据
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            hisCurrFilter.and("status", "=", "C");
            // At most 500000 current, audited salary files matching the rule are read, and only
            // their ids are used for the restriction.
            DynamicObject[] fileDyArr = fileHelper.query("id", new QFilter[]{salaryFileFilter, hisCurrFilter}, null, 500000);
            if (ArrayUtils.isEmpty(fileDyArr)) {
                // With no permitted files, "1 = 2" is added; it never holds, so the query returns
                // nothing rather than everything.
                calPersonFilter.and(QFilter.of("1 = 2"));
            } else {
                List<Long> fileIds = Arrays.stream(fileDyArr).map(fileDy -> fileDy.getLong("id")).collect(Collectors.toList());
                calPersonFilter.and("salaryfile", "in", fileIds);
            }
        }
    }

}
