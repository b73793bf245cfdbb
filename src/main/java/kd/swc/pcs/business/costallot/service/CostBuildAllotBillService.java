/*
 * Builds allocation bills (pcs_allotbill) from allocation detail records (pcs_allotdetail) and
 * links each detail back to the bill it went into. Details are read in batches of up to 20000.
 * Each one is assigned to a bill, either the single shared bill or one bill per split key made
 * from cost-dimension segment values and an optional posting date, and its entry amounts are
 * merged by cost item, segment hash and dates. The instance fields collect bills, merged entries
 * and per-key lookups across all batches, so an instance holds the state of one build run.
 * buildAllotBillNew drives the run: batchProcessAllotDetails calls doBuildAllotBill for every
 * batch, then saveAllotBill gives ids to the bills and saves them, then doSave writes the saved
 * bill ids onto the details, with both saves inside one new transaction.
 */
package kd.swc.pcs.business.costallot.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCNumberGenerater;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostBuildAllotBillHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Nothing is cleared between runs: maps and the shared bill keep what earlier calls put in, so a
 * second build on the same instance also sees the first build's bills and merged entries.
 */
public class CostBuildAllotBillService {
	private static final Log LOGGER = LogFactory.getLog(CostBuildAllotBillService.class);
	/**
	 * 拆分条件对应的分摊单
	 */
	private Map<String, DynamicObject> dimensionsRefAllotBillMap = new HashMap<>(16);
	/**
	 * 合并分摊项
	 */
	private Map<String, Map<String, Object>> mergeAllotDetailDataMap = new HashMap<>(16);
	/**
	 * 保存的分摊单编号对应的拆分单对象
	 */
	private Map<String, DynamicObject> billNoRefCostBillObjMap = new HashMap<>(16);
	/**
	 * 不拆分的分摊单对象
	 */
	private DynamicObject notSplitCostAllotBillObj;
	/**
	 * 核算组织
	 */
	private Long orgId;
	/**
	 * 拆分条件对应的核算组织
	 */
	private Map<String, Long> splitKeyAndCostDimOrgIdMap = new HashMap<>(16);
	/**
	 * 拆分条件对应的成本设置常量id
	 */
	private Map<String, List<Long>> splitKeyAndConstIdListMap = new HashMap<>(16);
	/**
	 * 拆分单编号对应的分摊明细
	 */
	private Map<String, List<Long>> allotBillNumberAndDetailsMap = new HashMap<>(16);

	/**
	 * When the caller passes detail ids, the count is only the list size and no query is made;
	 * otherwise the helper counts the records matching the filter map.
	 */
	private int getCostAllotDetailSize(Map<String, Object> filterMap, List<Long> allotDetailIds) {
		return CollectionUtils.isNotEmpty(allotDetailIds) ? allotDetailIds.size() : CostBuildAllotBillHelper.getCostAllotDetailSize(filterMap);
	}

	/**
	 * Reads the split rule and the cost structure's storage settings once, then loads the details
	 * in pages or id chunks and feeds each page to doBuildAllotBill. Every page is also added to
	 * queryResults so the same objects can be saved after the bills have ids.
	 */
	private void batchProcessAllotDetails(Map<String, Object> filterMap, List<Long> allotDetailIds,
			int costAllotDetailSize, List<DynamicObject[]> queryResults) {
		Long costAdaptionId = (Long) filterMap.get("costadaption");
		Long splitBillRuleId = (Long) filterMap.get("splitbillrule");
		// Splitting stays on unless the rule yields no split dimensions and no posting date
		// source.
		boolean isSplit = true;
		List<Long> splitDimensionIdList = new ArrayList<>(10);
		long costDimAccountOrgId = 0;
		String postingDateSource = "";
		// With no rule id (null or not positive), the dimension list stays empty and the date
		// source stays "", so the run falls into the non-split case below.
		if (splitBillRuleId != null && splitBillRuleId > 0) {
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_splitbillrule");
			DynamicObject splitBillRule = serviceHelper.queryOne(splitBillRuleId);
			splitDimensionIdList = CostBuildAllotBillHelper.getSplitDimensionIds(splitBillRule);
			// Stays 0 when the rule has no cost dimension; setAccountOrgId and
			// setCostDimAccountOrgId treat 0 as "use the run's org".
			costDimAccountOrgId = splitBillRule.getLong("costdimension.id");
			postingDateSource = splitBillRule.getString("postingdatesource");
		}
		
		DynamicObject costAdapterObj = CostAllotBillHelper.queryAdapterObj(costAdaptionId);
		Long costStruId = costAdapterObj.getLong("coststru.id");
		// Must be set before createCostAllotBillObj runs, because that method copies orgId into
		// each new bill's org_id.
		orgId = MapUtils.getLong(filterMap, "org");
		// 判断是否拆分
		if (splitDimensionIdList.isEmpty() && SWCStringUtils.isEmpty(postingDateSource)) {
			isSplit = false;
			// This one bill object receives every detail of every batch in the non-split case.
			notSplitCostAllotBillObj = createCostAllotBillObj(costAdaptionId);
		}
		// Maps each dimension id to its storage-setting row, whose storageset.number names the
		// segment column read from the cost setup constant.
		Map<Long, DynamicObject> dimensionIdRefDyMap = CostBuildAllotBillHelper.queryDimensionIdRefStoragesetMap(costStruId);
		if (CollectionUtils.isNotEmpty(allotDetailIds)) {
			// Chunks of 20000 ids; for example 45000 ids give three chunks of 20000, 20000 and
			// 5000.
			List<List<Long>> splitIds = Lists.partition(allotDetailIds, 20000);
			for (List<Long> subList : splitIds) {
				DynamicObject[] costAllotDetailArr = CostBuildAllotBillHelper.getCostAllotDetailArrByIds(subList);
				queryResults.add(costAllotDetailArr);
				doBuildAllotBill(costAllotDetailArr, dimensionIdRefDyMap, splitDimensionIdList, costAdaptionId, isSplit, costDimAccountOrgId, postingDateSource);
			}
		} else {
			// Integer division plus one: 45000 details give 3 pages, and 40000 also give 3 pages,
			// because the extra page is added even when the count divides exactly.
			int pageCount = costAllotDetailSize / 20000 + 1;
			for (int i = 0; i < pageCount; i++) {
				LOGGER.info("CostBuildAllotBillService getCostAllotDetailArr begin");
				DynamicObject[] costAllotDetailArr = CostBuildAllotBillHelper.getCostAllotDetailArr(filterMap, i);
				queryResults.add(costAllotDetailArr);
				LOGGER.info("CostBuildAllotBillService getCostAllotDetailArr end");
				doBuildAllotBill(costAllotDetailArr, dimensionIdRefDyMap, splitDimensionIdList, costAdaptionId, isSplit, costDimAccountOrgId, postingDateSource);
				LOGGER.info("CostBuildAllotBillService doBuildAllotBill end");
			}
		}
	}

	/**
	 * 生成分摊单
	 * 
	 * @param filterMap
	 *            分摊过滤条件
	 * @param allotDetailIds
	 *            前台选择的分摊明细id
	 * @return 用于前台展示结果的数据包
	 */
	public Map<String, Object> buildAllotBillNew(Map<String, Object> filterMap, List<Long> allotDetailIds) {
		// Returns a map with totalCount, plus either errorMsg when nothing matches or allotbillids
		// holding the ids of the bills that saved.
		Map<String, Object> resultMap = new HashMap<>(16);
		long startTime;
		long endTime;
		LOGGER.info("create allotbill start ");
		// 步骤1.查询符合条件的分摊明细
		int costAllotDetailSize = getCostAllotDetailSize(filterMap, allotDetailIds);
		LOGGER.info("create allotbill end ,total size:{}", costAllotDetailSize);
		startTime = System.currentTimeMillis();
		resultMap.put("totalCount", costAllotDetailSize);
		// With no matching details the method returns before any bill object is created or any
		// transaction is opened.
		if (costAllotDetailSize < 1) {
			String message = ResManager.loadKDString("当前条件下没有可生成分配单的分摊明细，请修改条件后重试。", "CostBuildAllotBillService_0",
					"swc-pcs-business");
			resultMap.put("errorMsg", message);
			return resultMap;
		}
		List<DynamicObject[]> queryResults = new ArrayList<>(costAllotDetailSize);
		// All bills and merged entries are built in memory here, outside the transaction; only the
		// two saves below run inside it.
		batchProcessAllotDetails(filterMap, allotDetailIds, costAllotDetailSize, queryResults);
		// A new transaction makes the bill save and the detail updates commit or roll back as one
		// unit, independent of any caller transaction.
		TXHandle txHandle = TX.requiresNew();
		try{
			Map<String, Object> saveAllotBillResultMap = saveAllotBill();
			List<Object> allotBillIdObjs = (List<Object>) saveAllotBillResultMap.get("successAllotBillIds");
			DynamicObject[] allotBillArr = (DynamicObject[]) saveAllotBillResultMap.get("costAllotBillArray");
			// Id to bill-number map for every bill sent to save, including ones that failed;
			// setAllotBillId uses it to write the bill's number back onto details.
			Map<Long, String> allotBillAndBillNoMap = new HashMap<>(16);
			if (allotBillArr != null) {
				for (DynamicObject allotBillDy : allotBillArr) {
					long id = allotBillDy.getLong("id");
					String billNo = allotBillDy.getString("billno");
					allotBillAndBillNoMap.put(id, billNo);
				}
			}
			if (allotBillIdObjs == null) {
				allotBillIdObjs = new ArrayList<>();
			}
			List<Long> allotBillIds = new ArrayList<>(allotBillIdObjs.size());
			for (Object allotBill : allotBillIdObjs) {
				// Only primary keys that are Long are kept; any other key type is dropped and its
				// bill's details are not linked.
				if (allotBill instanceof Long) {
					allotBillIds.add(Long.valueOf(String.valueOf(allotBill)));
				}
			}
			resultMap.put("allotbillids", allotBillIds);
			// Each stored batch is written back with its details now pointing at their saved bill.
			for (DynamicObject[] costAllotDetailArr : queryResults) {
				doSave(costAllotDetailArr, allotBillIds, allotBillAndBillNoMap);
			}
		} catch (Exception e) {
			LOGGER.error("create allotbill error:{}", e.getMessage());
			txHandle.markRollback();
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		} finally {
			txHandle.close();
		}

		endTime = System.currentTimeMillis();
		LOGGER.info("create allotbill end,total time:{}ms", (endTime - startTime));
		return resultMap;
	}

	/**
	 * 生成分摊单
	 *
	 * @param filterMap
	 *            分摊过滤条件
	 * @return 用于前台展示结果的数据包
	 */
	public Map<String, Object> buildAllotBill(Map<String, Object> filterMap) {
		// Maps the caller's key names onto the keys that buildAllotBillNew and the helpers read:
		// costadaptionid becomes costadaption, hrorg becomes org and so on. Permission checking is
		// forced on with "1". The id list travels inside the filter map, and null is passed as the
		// id argument, so the count and paging always come from the filter query.
		Map<String, Object> filterMapNew = new HashMap<>(16);
		filterMapNew.put("costadaption", filterMap.get("costadaptionid"));
		filterMapNew.put("splitbillrule", filterMap.get("splitbillruleid"));
		filterMapNew.put("caltaskaccord", filterMap.get("caltaskaccord"));
		filterMapNew.put("startdate", filterMap.get("startdate"));
		filterMapNew.put("enddate", filterMap.get("enddate"));
		filterMapNew.put("caltasks", filterMap.get("caltaskidlist"));
		filterMapNew.put("allotDetailIdList", filterMap.get("allotDetailIdList"));
		filterMapNew.put("checkperm", "1");
		filterMapNew.put("org", filterMap.get("hrorg"));
		return buildAllotBillNew(filterMapNew, null);
	}

	/**
	 * 生成分摊单
	 * 
	 * @param costAllotDetailArr
	 *            符合条件的分摊明细
	 * @param dimensionIdRefDyMap
	 *            维度与存储设置关系集合
	 * @param splitDimensionIdList
	 *            拆分维度
	 * @param costAdaptionId
	 *            成本适配方案
	 * @param isSplit
	 *            是否拆分
	 * @param costDimAccountOrgId
	 *            成本维度（核算组织） id
	 * @param postingDateSource
	 *            过账日期来源
	 */
	public void doBuildAllotBill(DynamicObject[] costAllotDetailArr, Map<Long, DynamicObject> dimensionIdRefDyMap,
			List<Long> splitDimensionIdList, Long costAdaptionId, boolean isSplit, long costDimAccountOrgId,
			String postingDateSource) {
		// Assigns each detail to a bill, folds its entry lines into the merged-entry map, and tags
		// the detail with the bill number. After the whole batch it refreshes the account org and
		// split value of every split bill.
		for (DynamicObject costAllot : costAllotDetailArr) {
			DynamicObject costAllotBillObj;
			if (isSplit) {
				// The first detail that produces a new key creates that key's bill; later details
				// with the same key reuse it, so bills group details with equal segment values and
				// equal posting dates.
				String splitKey = getSplitKey(costAllot, dimensionIdRefDyMap, splitDimensionIdList, postingDateSource);
				costAllotBillObj = dimensionsRefAllotBillMap.get(splitKey);
				if (costAllotBillObj == null) {
					costAllotBillObj = createCostAllotBillObj(costAdaptionId);
					setAllotBillInfoBySplitRule(costDimAccountOrgId, postingDateSource, splitKey, costAllot,
							costAllotBillObj, splitDimensionIdList, dimensionIdRefDyMap);
					dimensionsRefAllotBillMap.put(splitKey, costAllotBillObj);
				}
			} else {
				// In the non-split case every detail resets the shared bill's posting date to its
				// creation time and its account org to the run's org.
				costAllotBillObj = notSplitCostAllotBillObj;
				Date createTime = costAllotBillObj.getDate("createtime");
				costAllotBillObj.set("postingdate", createTime);
				costAllotBillObj.set("accountorg_id", orgId);
			}
			// The code-rule number given at creation serves as the bill's identity until
			// saveAllotBill assigns real ids.
			String billNo = costAllotBillObj.getString("billno");
			String costSetupConstId = costAllot.getString("costsetupconst.id");
			String segmentValMd5 = costAllot.getString("costsetupconst.segmentvalmd5");
			String costSetupConstVal = costAllot.getString("costsetupconstval");
			Date startDate = costAllot.getDate("startdate");
			Date endDate = costAllot.getDate("enddate");
			Date payDate = costAllot.getDate("paydate");
			String startDateStr;
			String endDateStr;
			String payDateStr;
			// A detail with a date that cannot be formatted stops the whole build, since the
			// exception is rethrown.
			try {
				startDateStr = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
				endDateStr = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
				payDateStr = SWCDateTimeUtils.format(payDate, "yyyy-MM-dd");
			} catch (Exception e) {
				LOGGER.error("data convert to String error:{}", e.getMessage());
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
			DynamicObjectCollection costAllotDetailEntryColl = costAllot.getDynamicObjectCollection("pcs_allotdetailentry");
			for (DynamicObject costAllotDetailEntry : costAllotDetailEntryColl) {
				String costItemId = costAllotDetailEntry.getString("costitem.id");
				BigDecimal assuAmount = costAllotDetailEntry.getBigDecimal("assuamount");
				// The bill is not part of the merge key: lines with equal cost item, segment hash
				// and formatted start, end and pay dates merge into one entry even when they come
				// from different details or batches.
				String mergeKey = String.join("_", costItemId, segmentValMd5, startDateStr, endDateStr, payDateStr);
				Map<String, Object> mergedAllotDetailInfoMap = mergeAllotDetailDataMap.get(mergeKey);
				if (mergedAllotDetailInfoMap == null) {
					mergedAllotDetailInfoMap = new HashMap<>(16);
					mergeAllotDetailDataMap.put(mergeKey, mergedAllotDetailInfoMap);
					// Seeding the total with zero lets the first line take the same addition path
					// as later ones.
					mergedAllotDetailInfoMap.put("assuAmount", BigDecimal.ZERO);
				}
				// Apart from the amount, each field is overwritten by the latest merged line, so
				// the entry belongs to the bill of the last detail that had this key.
				mergedAllotDetailInfoMap.put("allotBillObj", costAllotBillObj);
				mergedAllotDetailInfoMap.put("costItemId", Long.valueOf(costItemId));
				mergedAllotDetailInfoMap.put("costSetupConstId",
						Long.valueOf(costSetupConstId == null ? "0" : costSetupConstId));
				mergedAllotDetailInfoMap.put("costSetupConstVal", costSetupConstVal);
				// Amounts accumulate: lines of 100.00 and 50.00 under one key give an entry amount
				// of 150.00.
				mergedAllotDetailInfoMap.put("assuAmount",
						assuAmount.add((BigDecimal) (mergedAllotDetailInfoMap.get("assuAmount"))));
				mergedAllotDetailInfoMap.put("startDate", startDate);
				mergedAllotDetailInfoMap.put("endDate", endDate);
				mergedAllotDetailInfoMap.put("payDate", payDate);
			}
			// The detail temporarily carries the bill's generated number; setAllotBillId later
			// uses it to find the saved bill id.
			costAllot.set("allotbillno", costAllotBillObj.getString("billno"));
			long costAllotDetailId = costAllot.getLong("id");
			// Groups detail ids under their bill number; a new list is created when the number has
			// none yet.
			List<Long> detailsList = allotBillNumberAndDetailsMap.get(billNo);
			if (CollectionUtils.isEmpty(detailsList)) {
				detailsList = new ArrayList<>();
			}
			detailsList.add(costAllotDetailId);
			allotBillNumberAndDetailsMap.put(billNo, detailsList);
		}
		// Runs after every batch and covers all split bills built so far, so bills created in
		// earlier batches are recomputed with the wider set of constants. In the non-split case
		// the map is empty and nothing changes.
		setAccountOrgAndSplitValue(postingDateSource, costDimAccountOrgId, splitDimensionIdList, dimensionIdRefDyMap);
	}

	public void setAccountOrgAndSplitValue(String postingDateSource, long costDimAccountOrgId, List<Long> splitDimensionIdList, Map<Long, DynamicObject> dimensionIdRefDyMap) {
		// Loads the accounting-org set, the constant objects and the segment value records once,
		// then reuses them for every split bill.
		Set<Long> accountingOrgIdSet = collectAccountingOrgIdSet();
		List<Long> costSetUpConstIdList = collectCostSetUpConstIdList();
		Map<String, DynamicObject> setUpConstIdAndDyMap = CostSetUpHelper.querySetUpConstObjByIdList(costSetUpConstIdList);
		Map<String, List<Long>> entityNumberAndValueIdMap = collectEntityNumberAndValueIdMap(splitDimensionIdList, dimensionIdRefDyMap, setUpConstIdAndDyMap);
		Map<String, Map<Long, DynamicObject>> segmentEntityNumberValueMap = queryResult(entityNumberAndValueIdMap);
		Iterator<Map.Entry<String, DynamicObject>> iterator = dimensionsRefAllotBillMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, DynamicObject> next = iterator.next();
			String splitKey = next.getKey();
			DynamicObject allotBillDy = next.getValue();
			setAccountOrgId(splitKey, costDimAccountOrgId, allotBillDy, accountingOrgIdSet);
			setSplitConditionValue(splitKey, postingDateSource, allotBillDy, splitDimensionIdList, dimensionIdRefDyMap,
					setUpConstIdAndDyMap, segmentEntityNumberValueMap);
		}
	}

	private void setAccountOrgId(String key, long costDimAccountOrgId, DynamicObject allotBillDy, Set<Long> accountingOrgIdSet) {
		// When none of the candidate orgs is an accounting org, no bill gets accountorg from this
		// method.
		if (CollectionUtils.isEmpty(accountingOrgIdSet)) {
			return;
		}
		// Without a cost dimension on the rule the run's org is used; otherwise the org read from
		// the key's first detail, set only if that org is an accounting org.
		if (costDimAccountOrgId == 0) {
			if (accountingOrgIdSet.contains(orgId)) {
				allotBillDy.set("accountorg", orgId);
			}
		} else {
			Long costDimOrgId = splitKeyAndCostDimOrgIdMap.get(key);
			if (accountingOrgIdSet.contains(costDimOrgId)) {
				allotBillDy.set("accountorg", costDimOrgId);
			}
		}
	}

	private Set<Long> collectAccountingOrgIdSet() {
		// Candidates are the orgs recorded per split key plus the run's org; bos_org is then
		// queried and only rows whose fisaccounting flag is true are kept.
		Set<Long> accountingOrgIdSet = new HashSet<>(16);
		Collection<Long> costDimOrgIdCollValues = splitKeyAndCostDimOrgIdMap.values();
		// 存储核算组织id 1.存储拆分条件的核算组织 2.存储分摊单的组织
		List<Long> accountingOrgIdList = new ArrayList<>(10);
		if (CollectionUtils.isNotEmpty(costDimOrgIdCollValues)) {
			accountingOrgIdList.addAll(costDimOrgIdCollValues);
		}
		if (orgId != 0) {
			accountingOrgIdList.add(orgId);
		}
		if (CollectionUtils.isEmpty(accountingOrgIdList)) {
			return accountingOrgIdSet;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
		QFilter qFilter = new QFilter("id", "in", accountingOrgIdList);
		DynamicObject[] queryResultArray = helper.query("fisaccounting", new QFilter[] { qFilter });
		for (DynamicObject orgDy : queryResultArray) {
			boolean isAccounting = orgDy.getBoolean("fisaccounting");
			if (isAccounting) {
				long id = orgDy.getLong("id");
				accountingOrgIdSet.add(id);
			}
		}
		return accountingOrgIdSet;
	}

	private List<Long> collectCostSetUpConstIdList() {
		// Flattens every key's constant-id list into one list for a single constant query;
		// duplicates are kept.
		List<Long> costSetUpConstIdList = new ArrayList<>(10);
		Collection<List<Long>> constIdCollValues = splitKeyAndConstIdListMap.values();
		if (CollectionUtils.isEmpty(constIdCollValues)) {
			return costSetUpConstIdList;
		}
		for (List<Long> constIdList : constIdCollValues) {
			if (CollectionUtils.isNotEmpty(constIdList)) {
				costSetUpConstIdList.addAll(constIdList);
			}
		}
		return costSetUpConstIdList;
	}

	/**
	 * 收集拆分条件，值对应的来源实体及其id
	 */
	public Map<String, List<Long>> collectEntityNumberAndValueIdMap(List<Long> splitDimensionIdList,
			Map<Long, DynamicObject> dimensionIdRefAndDyMap, Map<String, DynamicObject> setUpConstIdAndDyMap) {
		// For each constant and each split dimension, reads the segment column named by the
		// dimension's storage set number. Empty values, the value "1" and dimensions without a
		// value source are skipped, and the remaining ids are grouped under the source entity
		// number so each entity is queried once.
		Map<String, List<Long>> entityNumberAndValueIdMap = new HashMap<>(16);
		Iterator<Map.Entry<String, DynamicObject>> iterator = setUpConstIdAndDyMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, DynamicObject> next = iterator.next();
			DynamicObject constDy = next.getValue();
			for (Long dimId : splitDimensionIdList) {
				DynamicObject dimensionDy = dimensionIdRefAndDyMap.get(dimId);
				String index = dimensionDy.getString("storageset.number");
				String dataId = constDy.getString("segment" + index);
				if (SWCStringUtils.isEmpty(dataId) || "1".equals(dataId)) {
					continue;
				}
				String valueSource = getValueSource(dimensionDy);
				if (SWCStringUtils.isEmpty(valueSource)) {
					continue;
				}
				List<Long> dataIds = entityNumberAndValueIdMap.get(valueSource);
				if (dataIds == null) {
					dataIds = new ArrayList<>(10);
				}
				// Segment values must parse as long ids; a non-numeric value throws
				// NumberFormatException and stops the build.
				dataIds.add(Long.parseLong(dataId));
				entityNumberAndValueIdMap.put(valueSource, dataIds);
			}
		}
		return entityNumberAndValueIdMap;
	}

	public Map<String, Map<Long, DynamicObject>> queryResult(Map<String, List<Long>> entityNumberAndValueIdMap) {
		// Queries each source entity once with all its collected ids and indexes the rows by id;
		// an empty map is returned when the input is null.
		Map<String, Map<Long, DynamicObject>> segmentValMap = new HashMap<>(16);
		if (entityNumberAndValueIdMap == null) {
			return segmentValMap;
		}
		for (Map.Entry<String, List<Long>> entry : entityNumberAndValueIdMap.entrySet()) {
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entry.getKey());
			DynamicObject[] dataDyArr = serviceHelper.query(entry.getValue().toArray());
			//id重复时保留第一条数据
			Map<Long, DynamicObject> dataMap = Arrays.stream(dataDyArr).collect(Collectors.toMap(dy -> dy.getLong("id"),
					dy -> dy, (v1, v2) -> v1));
			segmentValMap.put(entry.getKey(), dataMap);
		}
		return segmentValMap;
	}

	private void setSplitConditionValue(String splitKey, String postingDateSource, DynamicObject allotBillDy,
			List<Long> splitDimensionIdList, Map<Long, DynamicObject> dimensionIdRefDyMap,
			Map<String, DynamicObject> setUpConstIdAndDyMap,
			Map<String, Map<Long, DynamicObject>> segmentEntityNumberValueMap) {
		// A key with no recorded constant keeps its split value unchanged; otherwise the first
		// constant recorded for the key stands for the whole bill.
		List<Long> constIdList = splitKeyAndConstIdListMap.get(splitKey);
		if (CollectionUtils.isEmpty(constIdList)) {
			return;
		}
		Long constId = constIdList.get(0);
		setSplitConditionValue(postingDateSource, allotBillDy, splitDimensionIdList, dimensionIdRefDyMap,
				setUpConstIdAndDyMap, segmentEntityNumberValueMap, constId);

	}

	public void setSplitConditionValue(String postingDateSource, DynamicObject allotBillDy,
			List<Long> splitDimensionIdList, Map<Long, DynamicObject> dimensionIdRefDyMap,
			Map<String, DynamicObject> setUpConstIdAndDyMap,
			Map<String, Map<Long, DynamicObject>> segmentEntityNumberValueMap, Long constId) {
		// Builds one display value per split dimension, each followed by ".", using a single space
		// when the entity's rows are missing, then adds the posting date when a date source is
		// set.
		StringBuilder sb = new StringBuilder();
		for (Long dimId : splitDimensionIdList) {
			DynamicObject dimensionDy = dimensionIdRefDyMap.get(dimId);
			String index = dimensionDy.getString("storageset.number");
			String entityNumber = getValueSource(dimensionDy);
			Map<Long, DynamicObject> segmentValueMap = segmentEntityNumberValueMap.get(entityNumber);
			String value = " ";
			if (segmentValueMap != null) {
				value = getSplitConditionValue(index, constId, dimensionDy, setUpConstIdAndDyMap, segmentValueMap);
			}
			sb.append(value).append(".");
		}
		String postingDateFormat = "";
		if (SWCStringUtils.isNotEmpty(postingDateSource)) {
			Date postingDate = allotBillDy.getDate("postingdate");
			postingDateFormat = SWCDateTimeUtils.format(postingDate, "yyyy-MM-dd");
		}
		String splitConditionValue = "";
		String oldString = sb.toString();
		// Three outcomes: with values "A" and "B" plus a date the result is "A.B." followed by the
		// formatted date; without a date the trailing dot is cut, giving "A.B"; with no dimensions
		// it is just the date, or "".
		if (SWCStringUtils.isEmpty(oldString)) {
			splitConditionValue = SWCStringUtils.isEmpty(postingDateFormat) ? "" : postingDateFormat;
		} else if (SWCStringUtils.isEmpty(postingDateFormat)) {
			if (SWCStringUtils.isNotEmpty(oldString) && oldString.length() > 1) {
				splitConditionValue = oldString.substring(0, oldString.length() - 1);
			}
		} else {
			// 拼接
			splitConditionValue = sb + postingDateFormat;
		}
		allotBillDy.set("splitconditionvalue", splitConditionValue);
	}

	private String getSplitConditionValue(String index, Long constId, DynamicObject dimensionDy,
			Map<String, DynamicObject> setUpConstIdAndDyMap, Map<Long, DynamicObject> segmentValueMap) {
		// Each missing step (no constant map, no constant, empty segment, no matching record)
		// falls back to a single space, which keeps the dot-separated positions aligned.
		String value = " ";
		if (setUpConstIdAndDyMap == null) {
			return value;
		}
		DynamicObject costSetUpConst = setUpConstIdAndDyMap.get(String.valueOf(constId));
		if (costSetUpConst == null) {
			return value;
		}
		String segmentVal = costSetUpConst.getString("segment" + index);
		if (SWCStringUtils.isEmpty(segmentVal)) {
			return value;
		}
		DynamicObject dynamicObject = segmentValueMap.get(Long.valueOf(segmentVal));
		if (dynamicObject == null) {
			return value;
		}
		String displayProperty = dimensionDy.getString("costdimension.displayproperty");
		// Display property "1" shows the record's number; any other setting shows its name.
		if ("1".equals(displayProperty)) {
			// 仅展示编号
			value = dynamicObject.getString("number");
		} else {
			// 其余按名称显示
			value = dynamicObject.getString("name");
		}
		return value;
	}

	private String getValueSource(DynamicObject dimensionDy) {
		// Value type "1" reads from the entity named by the dimension's value source, type "2"
		// from bos_assistantdata_detail; any other type returns "", and such dimensions are
		// skipped in collectEntityNumberAndValueIdMap.
		String valuesource = "";
		String valueType = dimensionDy.getString("costdimension.valuetype");
		if ("1".equals(valueType)) {
			valuesource = dimensionDy.getString("costdimension.valuesource.number");
		} else if ("2".equals(valueType)) {
			valuesource = "bos_assistantdata_detail";
		}
		return valuesource;
	}

	private Map<String, Object> saveAllotBill() {
		// Turns each merged entry into a bill entry line and attaches it to its bill by bill
		// number. Only bills that received at least one entry are saved.
		Map<String, Object> resultMap = new HashMap<>(2);
		DynamicObject newAllotBillObj = BusinessDataServiceHelper.newDynamicObject("pcs_allotbill");
		for (Map.Entry<String, Map<String, Object>> mergeAllotDetailDataEntry : mergeAllotDetailDataMap.entrySet()) {
			Map<String, Object> mergedAllotDetailInfoMap = mergeAllotDetailDataEntry.getValue();
			DynamicObject allotBillObj = (DynamicObject) mergedAllotDetailInfoMap.get("allotBillObj");
			String billNo = allotBillObj.getString("billno");
			DynamicObject costAllotBillEntryObj = generateCostAllotBillEntryObj(mergedAllotDetailInfoMap);
			DynamicObject repeatAllotBillObj = billNoRefCostBillObjMap.get(billNo);
			// The first entry seen for a bill gives it a fresh id and starts amountsum at that
			// entry's amount; later entries add to it, so entries of 150.00 and 30.00 give 180.00.
			if (repeatAllotBillObj == null) {
				// The empty bill object only supplies the entity type for id generation and
				// reference loading.
				long billId = ORM.create().genLongId(newAllotBillObj.getDataEntityType());
				allotBillObj.set("id", billId);
				billNoRefCostBillObjMap.put(billNo, allotBillObj);
				allotBillObj.set("amountsum", mergedAllotDetailInfoMap.get("assuAmount"));
				allotBillObj.getDynamicObjectCollection("entryentity").add(costAllotBillEntryObj);
			} else {
				BigDecimal amountSum = repeatAllotBillObj.getBigDecimal("amountsum");
				repeatAllotBillObj.set("amountsum",
						amountSum.add((BigDecimal) (mergedAllotDetailInfoMap.get("assuAmount"))));
				repeatAllotBillObj.getDynamicObjectCollection("entryentity").add(costAllotBillEntryObj);
			}
		}
		Collection<DynamicObject> costAllotBillColl = billNoRefCostBillObjMap.values();
		// Entry lines are ordered by cost item id before saving.
		sortAllotBillColl(costAllotBillColl);
		DynamicObjectType entityType = newAllotBillObj.getDynamicObjectType();
		// Loads the referenced objects for the *_id values set on the bills and entries, so the
		// save operation sees full references.
		BusinessDataServiceHelper.loadRefence(costAllotBillColl.toArray(new DynamicObject[] {}), entityType);
		// 保存数据
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ishasright", "true");
		operateOption.setVariableValue("skipCheckDataPermission", "true");
		operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
		OperationServiceImpl opImpl = new OperationServiceImpl();
		DynamicObject[] costAllotBillArray = costAllotBillColl.toArray(new DynamicObject[] {});
		OperationResult operationResult = opImpl.localInvokeOperation("save", costAllotBillArray, operateOption);
		// Failed bills are only logged, as primary key and message pairs, and nothing is thrown,
		// so a run can save some bills and not others.
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
		StringBuilder sb = new StringBuilder();
		for (IOperateInfo allErrorOrValidate : allErrorOrValidateInfo) {
			Object pkValue = allErrorOrValidate.getPkValue();
			String message = allErrorOrValidate.getMessage();
			sb.append(pkValue).append('_').append(message);
		}
		if (SWCStringUtils.isNotEmpty(sb.toString())) {
			LOGGER.error("saveAllotBill error{}", sb.toString());
		}
		resultMap.put("successAllotBillIds", successPkIds);
		// The array includes bills that failed to save; the caller still maps their ids to
		// numbers.
		resultMap.put("costAllotBillArray", costAllotBillArray);
		return resultMap;
	}

	private void doSave(DynamicObject[] costAllotDetailArr, List<Long> allotBillIds,
			Map<Long, String> allotBillAndBillNoMap) {
		// Links the batch's details to their saved bills and saves the whole batch, whether or not
		// each detail got a bill.
		SWCDataServiceHelper allotDetailService = new SWCDataServiceHelper("pcs_allotdetail");
		setAllotBillId(costAllotDetailArr, allotBillIds, allotBillAndBillNoMap);
		allotDetailService.save(costAllotDetailArr);
	}

	private void sortAllotBillColl(Collection<DynamicObject> costAllotBillColl) {
		// Sorts each bill's entry collection in place.
		for (DynamicObject costAllotBill : costAllotBillColl) {
			sortItemName(costAllotBill.getDynamicObjectCollection("entryentity"));
		}
	}

	private void sortItemName(DynamicObjectCollection allotBillEntry) {
		// Ascending by cost item id; every comparison is logged.
		Collections.sort(allotBillEntry, new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				LOGGER.info("CostBuildAllotBillService sortItemName costitem1={},costitem2={}",
						o1.getLong("costitem.id"), o2.getLong("costitem.id"));
				return Long.compare(o1.getLong("costitem.id"), o2.getLong("costitem.id"));
			}
		});
	}

	private void setAllotBillId(DynamicObject[] costAllotDetailArr, List<Long> allotBillIds,
			Map<Long, String> allotBillAndBillNoMap) {
		// Only bills whose id appears among the saved ids get an entry here, so details of a
		// failed bill find no id, stay unlinked and lose the number set in doBuildAllotBill.
		Map<String, Long> billNoRefBillIdMap = new HashMap<>(16);
		Iterator<Map.Entry<String, DynamicObject>> iterator = billNoRefCostBillObjMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, DynamicObject> next = iterator.next();
			String billNo = next.getKey();
			DynamicObject allotBillObj = next.getValue();
			Long billId = allotBillObj.getLong("id");
			if (allotBillIds.contains(billId)) {
				billNoRefBillIdMap.put(billNo, billId);
			}
		}
		for (DynamicObject costAllotDetail : costAllotDetailArr) {
			String allotBillNo = costAllotDetail.getString("allotbillno");
			Long allotBillId = billNoRefBillIdMap.get(allotBillNo);
			// The number is read from the bill object passed to save, keyed by the saved id.
			String billNo = allotBillAndBillNoMap.get(allotBillId);
			if (allotBillId != null && allotBillId != 0) {
				costAllotDetail.set("allotbill", allotBillId);
				// Linked details are marked with status "B" along with the bill id and number.
				costAllotDetail.set("allotbillstatus", "B");
				costAllotDetail.set("allotbillno", billNo);
			} else {
				// A detail of a bill that was not saved drops the bill's generated number.
				costAllotDetail.set("allotbillno", null);
			}
		}

	}

	private DynamicObject generateCostAllotBillEntryObj(Map<String, Object> mergedAllotDetailInfoMap) {
		// Builds one bill entry from a merged-entry map; the ids go through String so any numeric
		// type stored in the map becomes a Long.
		Object costItemIdObj = mergedAllotDetailInfoMap.get("costItemId");
		Object costSetupConstIdObj = mergedAllotDetailInfoMap.get("costSetupConstId");
		SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
		DynamicObject costAllotBillEntryObj = allotBillService.generateEmptyEntryDynamicObject("entryentity");
		costAllotBillEntryObj.set("costitem_id", Long.valueOf(String.valueOf(costItemIdObj)));
		costAllotBillEntryObj.set("costsetupconst_id", Long.valueOf(String.valueOf(costSetupConstIdObj)));
		costAllotBillEntryObj.set("costSetupConstVal", mergedAllotDetailInfoMap.get("costSetupConstVal"));
		costAllotBillEntryObj.set("assuamount", mergedAllotDetailInfoMap.get("assuAmount"));
		costAllotBillEntryObj.set("startdate", mergedAllotDetailInfoMap.get("startDate"));
		costAllotBillEntryObj.set("enddate", mergedAllotDetailInfoMap.get("endDate"));
		costAllotBillEntryObj.set("paydate", mergedAllotDetailInfoMap.get("payDate"));

		return costAllotBillEntryObj;
	}

	public DynamicObject createCostAllotBillObj(Long costAdaptionId) {
		// Creates an unsaved bill with status "A", creator and creation time from the current
		// request, the adaptation scheme's currency and the run's org. The adapter is queried
		// again on each call.
		SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("pcs_allotbill");
		DynamicObject allotBillDyobj = allotBillService.generateEmptyDynamicObject();
		DynamicObject costAdapterObj = CostAllotBillHelper.queryAdapterObj(costAdaptionId);
		long currencyId = costAdapterObj.getLong("currency.id");
		allotBillDyobj.set("createtime", new Date());
		allotBillDyobj.set("creator_id", RequestContext.get().getCurrUserId());
		allotBillDyobj.set("billstatus", "A");
		allotBillDyobj.set("finaccountstatus", "F");
		allotBillDyobj.set("financingstatus", "A");
		allotBillDyobj.set("costadapter_id", costAdaptionId);
		allotBillDyobj.set("assucurrency_id", currencyId);
		allotBillDyobj.set("financingstatus", "A");
		allotBillDyobj.set("org_id", orgId);
		// The barcode comes from the number generator with the "FTFP" prefix; the bill number
		// comes from the code rule evaluated on the object filled so far, so the fields above are
		// set before it.
		allotBillDyobj.set("barcode", SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "FTFP"));
		String billNo = CodeRuleServiceHelper.getNumber("pcs_allotbill", allotBillDyobj, null);
		allotBillDyobj.set("billno", billNo);
		return allotBillDyobj;
	}

	public void setAllotBillInfoBySplitRule(long costDimAccountOrgId, String postingDateSource, String splitKey,
			DynamicObject costAllot, DynamicObject costAllotBillObj, List<Long> splitDimensionIdList,
			Map<Long, DynamicObject> dimensionIdRefDyMap) {
		// Posting date is the detail's start, end or pay date according to the source, or the
		// bill's creation time when no source is set.
		String dateKey = getDateKey(postingDateSource);
		if (SWCStringUtils.isEmpty(dateKey)) {
			Date createTime = costAllotBillObj.getDate("createtime");
			costAllotBillObj.set("postingdate", createTime);
		} else {
			Date date = costAllot.getDate(dateKey);
			costAllotBillObj.set("postingdate", date);
		}
		//所属核算组织
		setCostDimAccountOrgId(splitKey, costDimAccountOrgId, costAllot, dimensionIdRefDyMap);
		//拆分条件
		setSplitConditionAndValue(postingDateSource, costAllotBillObj, splitDimensionIdList, dimensionIdRefDyMap);
		//收集拆分条件对应的成本设置常量id
		List<Long> constIdList = splitKeyAndConstIdListMap.get(splitKey);
		if (CollectionUtils.isEmpty(constIdList)) {
			constIdList = new ArrayList<>();
		}
		long costSetUpConstId = costAllot.getLong("costsetupconst.id");
		constIdList.add(costSetUpConstId);
		splitKeyAndConstIdListMap.put(splitKey, constIdList);
	}

	private void setCostDimAccountOrgId(String splitKey, long costDimAccountOrgId, DynamicObject costAllot, Map<Long, DynamicObject> dimensionIdRefDyMap) {
		// Nothing is recorded when the rule has no cost dimension or the detail has no cost setup
		// constant.
		if (costDimAccountOrgId == 0) {
			return;
		}
		DynamicObject costSetUpConst = costAllot.getDynamicObject("costsetupconst");
		if (costSetUpConst == null) {
			return;
		}
		DynamicObject dimensionDy = dimensionIdRefDyMap.get(costDimAccountOrgId);
		String index = dimensionDy.getString("storageset.number");
		// The constant's segment column named by the cost dimension's storage set number holds an
		// org id; an empty value is only logged and the key gets no org.
		String segmentValueIdStr = costSetUpConst.getString("segment" + index);
		if (SWCStringUtils.isEmpty(segmentValueIdStr)) {
			LOGGER.info("doBuildAllotBill segmentValueIdStr is empty");
		} else {
			Long orgId = Long.valueOf(segmentValueIdStr);
			splitKeyAndCostDimOrgIdMap.put(splitKey, orgId);
		}
	}

	private void setSplitConditionAndValue(String postingDateSource, DynamicObject costAllotBillObj,
			List<Long> splitDimensionIdList, Map<Long, DynamicObject> dimensionIdRefDyMap) {
		// The bill's split condition is the dimension names joined by ".", followed by the
		// posting-date label; for example two dimensions and source "2" give "NameA.NameB" plus
		// the end-date label.
		List<String> splitConditionList = new ArrayList<>(10);
		for (Long dimId : splitDimensionIdList) {
			DynamicObject dimensionDy = dimensionIdRefDyMap.get(dimId);
			String number = dimensionDy.getString("costdimension.name");
			splitConditionList.add(number);
		}
		if (SWCStringUtils.isNotEmpty(postingDateSource)) {
			String postingDateConditionValue = getPostingDateSplitConditionBySource(postingDateSource);
			splitConditionList.add(postingDateConditionValue);
		}
		String splitCondition = String.join(".", splitConditionList);
		costAllotBillObj.set("splitcondition", splitCondition);
	}

	public String getSplitKey(DynamicObject costAllot, Map<Long, DynamicObject> dimensionIdRefDyMap,
			List<Long> splitDimensionIdList, String postingDateSource) {
		// The key is each split dimension's segment value followed by "_", then the formatted
		// posting date; values 11 and 22 with source "1" give "11_22_" followed by the start date.
		// Dimensions without a storage set number are left out, and a null segment value is
		// appended as the text "null".
		StringBuilder stringBuilder = new StringBuilder();
		for (Long splitDimensionId : splitDimensionIdList) {
			DynamicObject dimensionDy = dimensionIdRefDyMap.get(splitDimensionId);
			String storageSetNumber = dimensionDy.getString("storageset.number");
			if (SWCStringUtils.isNotEmpty(storageSetNumber)) {
				String dimensionVal = costAllot.getString("costsetupconst.segment" + storageSetNumber);
				stringBuilder.append(dimensionVal).append('_');
			}
		}
		appendPostingDateKey(postingDateSource, stringBuilder, costAllot);
		return stringBuilder.toString();
	}

	private void appendPostingDateKey(String postingDateSource, StringBuilder stringBuilder, DynamicObject costAllot) {
		// Without a recognised date source nothing is appended, so keys depend only on segment
		// values.
		String dateKey = getDateKey(postingDateSource);
		if (SWCStringUtils.isEmpty(dateKey)) {
			return;
		}
		Date date = costAllot.getDate(dateKey);
		String dateFormatKey = SWCDateTimeUtils.format(date, "yyyy-MM-dd");
		stringBuilder.append(dateFormatKey);
		LOGGER.info("CostBuildAllotBillService appendPostingDateKey dateFormatKey :{}", dateFormatKey);
	}

	private String getDateKey(String postingDateSource) {
		// Source "1" maps to startdate, "2" to enddate and "3" to paydate; any other value gives
		// "", which callers treat as no date source.
		String dateKey = "";
		if ("1".equals(postingDateSource)) {
			dateKey = "startdate";
		} else if ("2".equals(postingDateSource)) {
			dateKey = "enddate";
		} else if ("3".equals(postingDateSource)) {
			dateKey = "paydate";
		}
		return dateKey;
	}

	public String getPostingDateSplitConditionBySource(String postingDateSource) {
		// Returns the localized label for the posting-date source, or "" for any value other than
		// "1", "2" or "3".
		String postingDateName = "";
		if ("1".equals(postingDateSource)) {
			postingDateName = ResManager.loadKDString("薪资起始日期", "CostBuildAllotBillService_1", "swc-pcs-business");
		} else if ("2".equals(postingDateSource)) {
			postingDateName = ResManager.loadKDString("薪资结束日期", "CostBuildAllotBillService_2", "swc-pcs-business");
		} else if ("3".equals(postingDateSource)) {
			postingDateName = ResManager.loadKDString("预计支付日期", "CostBuildAllotBillService_3", "swc-pcs-business");
		}
		return postingDateName;
	}
}
