/*
 * Looks up split-bill rules in pcs_splitbillrule by their cost adapter and lists the cost
 * dimensions under a cost structure. Every rule lookup requires enable = "1". The single and batch
 * lookups by adapter accept only status "C", while the adapter listing also accepts "B". As a
 * result, an adapter can appear in that list yet have no rule returned by the other two lookups.
 */
package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Desc 按成本适配方案配置的拆分规则公共类
 */
public class CostSplitHelper {

	/**
	 * @Description 获取状态为已提交或已审核、启用的拆分方案所对应的成本适配方案集合
	 * @Return List<Long>
	 */
	public List<Long> getExistCostAdapterList() {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_splitbillrule");
		QFilter statusSubmitFilter = new QFilter("status","in",Arrays.asList("C","B"));
		statusSubmitFilter.and(new QFilter("enable","=","1"));
		// Only costadapter is needed; several rules on one adapter give repeated ids in the
		// result, which is not deduplicated.
		DynamicObject[] splitBillRuleDy = serviceHelper.query("id,costadapter", new QFilter[]{statusSubmitFilter});
		List<Long> costAdapterIdList = new ArrayList<>(splitBillRuleDy.length);
		for(int i = 0; i < splitBillRuleDy.length; i++) {
			Long id = splitBillRuleDy[i].getLong("costadapter.id");
			costAdapterIdList.add(id);
		}
		return costAdapterIdList;
	}

	/**
	 * @Description 根据适配方案得到拆分规则
	 * @Param costAdaptionId
	 * @Return DynamicObject
	 */
	public static DynamicObject getSplitBillRuleByAdaptionId(long costAdaptionId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_splitbillrule");
		QFilter filter = new QFilter("costadapter.id","=",costAdaptionId);
		filter.and(new QFilter("status","=","C"));
		filter.and(new QFilter("enable","=","1"));
		// Only id is selected, so the returned object carries no adapter or dimension fields.
		return helper.queryOne("id",new QFilter[]{filter});
	}

	/**
	 * @return kd.bos.dataentity.entity.DynamicObject[]
	 * @description 根据成本适配方案列表查找已生效的拆分规则
	 */
	public static DynamicObject[] getSplitBillRuleByAdaptionIdList(List<Long> costAdaptionIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_splitbillrule");
		QFilter filter = new QFilter("costadapter.id", "in", costAdaptionIdList);
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));
		// Loads costdimensionmul so each returned rule can be passed to
		// CostBuildAllotBillHelper.getSplitDimensionIds.
		return helper.load("id,costadapter,costdimensionmul,costdimension,postingdatesource", new QFilter[]{filter});
	}

	/**
	 * @Description 根据核算结构得到下属维度
	 */
	public List<Long> getCostDimensionByCostStruId(long costStruId) {
		SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
		QFilter filter = new QFilter("id","=",costStruId);
		// A zero or unknown structure id finds no structure and gives an empty list. Entry order
		// is kept, and duplicate dimension ids are all listed.
		DynamicObject queryResult = costStruHelper.queryOne("id,dimensionentry,costdimension",new QFilter[]{filter});
		if(queryResult == null) {
			return new ArrayList<>(10);
		}
		DynamicObjectCollection dimensionEntryColl = queryResult.getDynamicObjectCollection("dimensionentry");
		List<Long> dimensionList = new ArrayList<>(10);
		for(DynamicObject dimensionDy : dimensionEntryColl) {
			long costDimensionId = dimensionDy.getLong("costdimension.id");
			dimensionList.add(costDimensionId);
		}
		return dimensionList;
	}
}
