/*
 * Builds the queries and loads that feed cost allocation of pcs_allotdetail records. getQFilter is
 * the hub: it turns a caller's filter map into a pair of filters, one selecting records and one
 * for data permission. The count and the paged load both use that pair, so they see the same rows.
 * The other helpers read dimension ids from a split rule and map a cost structure's dimension
 * entries by dimension id.
 */
package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * @Desc 详情分摊单据构建帮助类
 */
public class CostBuildAllotBillHelper {

	/**
	 * @Description 得到拆分规则维度ID集合
	 */
	public static List<Long> getSplitDimensionIds(DynamicObject splitBillRule) {
		// The rule's order and any repeated ids are kept; an empty multi-select yields an empty
		// list.
		DynamicObjectCollection mulBaseDataColl = splitBillRule.getDynamicObjectCollection("costdimensionmul");
		List<Long> dimensionIdList = new ArrayList<>(mulBaseDataColl.size());
		for (DynamicObject mulBaseDataDy : mulBaseDataColl) {
			dimensionIdList.add(mulBaseDataDy.getLong("fbasedataid_id"));
		}
		return dimensionIdList;
	}

	public static int getCostAllotDetailSize(Map<String, Object> filterMap){
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");
		// Counts with exactly the filters getCostAllotDetailArr loads with, so a caller can size
		// its paging: 45000 matching rows need three pages of 20000.
		return serviceHelper.count(getQFilter(filterMap));
	}

	/**
	 * @Description 获取要分摊的记录
	 * @Param [pageIndex] 页码，默认每页大小：20000
	 */
	public static DynamicObject[] getCostAllotDetailArr(Map<String, Object> filterMap,int pageIndex) {
		String selectProperties = "costadapter,startdate,enddate,paydate,allotbillstatus,salaryfile,allotbill,allotbillno,costitem,costsetupconst,costsetupconstval,"
				+ "assuamount,assucurrency,calamount,calcurrency,oriamount,oricurrency";
		// Ordering by id keeps pages stable between calls, so consecutive page indexes neither
		// skip nor repeat rows.
		return BusinessDataServiceHelper.load("pcs_allotdetail", selectProperties, getQFilter(filterMap), "id asc",pageIndex,20000);
	}

	/**
	 * @Description 加载主动计算选择的分摊数据
	 * @Param allotDetailIds
	 * @Return DynamicObject[]
	 */
	public static DynamicObject[] getCostAllotDetailArrByIds(List<Long> allotDetailIds) {
		String selectProperties = "costadapter,startdate,enddate,paydate,allotbillstatus,salaryfile,allotbill,allotbillno,costitem,costsetupconst,costsetupconstval,"
				+ "assuamount,assucurrency,calamount,calcurrency,oriamount,oricurrency";
		// Only the id list restricts this load; none of the permission, status or adapter
		// conditions built by getQFilter are applied.
		QFilter filter = new QFilter("id","in",allotDetailIds);
		return BusinessDataServiceHelper.load("pcs_allotdetail", selectProperties, new QFilter[]{filter});
	}

	/**
	 * @Description 按核算结构得到维度ID与维度分录的映射
	 */
	public static Map<Long, DynamicObject> queryDimensionIdRefStoragesetMap(Long coststruId) {
		Map<Long, DynamicObject> dimensionIdRefStorageMap = new HashMap<Long, DynamicObject>(16);
		// A missing or zero structure id returns an empty map without running a query.
		if(coststruId == null || coststruId == 0) {
			return dimensionIdRefStorageMap;
		}
		SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
		QFilter filter = new QFilter("id","=",coststruId);
		DynamicObject queryResult = costStruHelper.queryOne("costdimension,storageset",new QFilter[]{filter});
		// An unknown structure id finds no structure, and the map stays empty.
		if(queryResult == null) {
			return dimensionIdRefStorageMap;
		}
		DynamicObjectCollection dimensionEntrys = queryResult.getDynamicObjectCollection("dimensionentry");
		for(DynamicObject dimensionDy : dimensionEntrys) {
			long costDimensionId = dimensionDy.getLong("costdimension.id");
			// If two entries share a dimension id, the later entry replaces the earlier one in the
			// map.
			dimensionIdRefStorageMap.put(costDimensionId, dimensionDy);
		}
		return dimensionIdRefStorageMap;
	}

	public static QFilter[] getQFilter(Map<String, Object> filterMap) {
		// 只处理有权限的数据
		QFilter authorizedFilter = new QFilter("1","=",1);
		String checkPerm = MapUtils.getString(filterMap, "checkperm");
		if("1".equals(checkPerm)){
			List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("1ANC8T4UC434", "pcs_allotdetail", "47150e89000000ac");
			if(authorizedDataRuleQFilter == null){
				// A null rule list becomes an always-false filter, so the query then returns
				// nothing rather than everything.
				authorizedDataRuleQFilter = Collections.singletonList(new QFilter("1","!=",1));
			}
			// Null rules are skipped; each remaining rule is ANDed onto the base filter.
			authorizedDataRuleQFilter.stream().filter(Objects::nonNull).forEach(authorizedFilter::and);
		}

		List<Long> allotDetailIdList = (List)filterMap.get("allotDetailIdList");
		// An explicit id list overrides every condition below: adapter, status, org and period are
		// not applied.
		if (allotDetailIdList != null) {
			QFilter filter = new QFilter("id", "in", allotDetailIdList);
			return new QFilter[]{filter,authorizedFilter};
		}
		Long costAdaptionId = (Long)filterMap.get("costadaption");
		QFilter filter = new QFilter("costadapter","=",costAdaptionId);
		String calTaskAccord = (String)filterMap.get("caltaskaccord");
		// 只处理拆分中的数据
		filter.and(new QFilter("allotbillstatus","=","A"));
		//如果启用了成本核算组织字段（公司代码），增加成本核算组织过滤
		if(CostHelper.isEnableCostOrgControl()){
			Long hrOrgId = MapUtils.getLong(filterMap,"org");
			filter.and(new QFilter("org","=", hrOrgId));
		}
		// Mode "0" adds no task or period condition. Mode "3" with a non-empty caltasks list
		// filters by task; with an empty list it falls through and ends like an unknown mode,
		// keeping only the adapter, status and org conditions.
		if("0".equals(calTaskAccord)) {
			return new QFilter[]{filter,authorizedFilter};
		}else {
			List caltaskIdList = (List)filterMap.get("caltasks");
			if(!CollectionUtils.isEmpty(caltaskIdList) && "3".equals(calTaskAccord)) {
				filter.and(new QFilter("caltask","in",caltaskIdList));
				return new QFilter[]{filter,authorizedFilter};
			}
			Date startDate = (Date)filterMap.get("startdate");
			Date endDate = (Date)filterMap.get("enddate");
			if("1".equals(calTaskAccord)) {
				// Mode "1" tests the record's own period: startdate must be on or after the start
				// bound and enddate on or before the end bound, so a record whose period runs past
				// the end bound is dropped.
				if(null != startDate) {
					filter.and(new QFilter("startdate",">=",startDate));
				}
				if(null != endDate) {
					filter.and(new QFilter("enddate","<=",endDate));
				}
				return new QFilter[]{filter,authorizedFilter};
			}
			else if("2".equals(calTaskAccord)) {
				// Mode "2" applies both bounds to paydate instead; either bound may be absent and
				// is then ignored.
				if(null != startDate) {
					filter.and(new QFilter("paydate",">=",startDate));
				}
				if(null != endDate) {
					filter.and(new QFilter("paydate","<=",endDate));
				}
				return new QFilter[]{filter,authorizedFilter};
			}
		}
		return new QFilter[]{filter,authorizedFilter};
	}
}
