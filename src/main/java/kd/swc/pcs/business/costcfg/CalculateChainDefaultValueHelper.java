/*
 * Resolves the default value of one cost dimension row. The rule array stored under the row's id
 * is turned into an ordered list of rule maps, each holding a fixed value, a source property and
 * an optional filter. The rules are tried in order against the source entity until one gives a
 * non-null value. That raw value is then matched in the dimension's base-data entity, and the
 * record's number or name is returned. getDefaultValue writes the property name it used into a
 * shared StringBuilder, which the caller reads afterwards to decide whether the raw value is an
 * id, a number or a name. Failures in either step are rethrown as KDBizException.
 */
package kd.swc.pcs.business.costcfg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalculateChainDefaultValueHelper {

	private static final Log LOGGER = LogFactory.getLog(CalculateChainDefaultValueHelper.class);

	/**
	 * 获取成本基本配置项计算链默认值
	 * 
	 * @param sourceId
	 *            方案-上级ID
	 * @param entityNumber
	 *            计算链数据源实体
	 * @param costDimensionDy
	 *            维度基本信息分录行数据包
	 * @param defaultValueMap
	 *            维度对应的默认值规则json
	 * @return String 维度取值，未取到时为null
	 */

	public static String getCalculateChainDefaultValue(@SuppressWarnings("all") Long sourceId, // 上级ID 方案-设定
			@SuppressWarnings("all") String entityNumber, // 计算链数据源实体
			@SuppressWarnings("all") DynamicObject costDimensionDy, // 维度基本信息分录行
			@SuppressWarnings("all") Map<Long, JSONArray> defaultValueMap // 维度对应的默认值规则JSON
	) {
		// The row's id is the key into defaultValueMap; a missing or empty rule array means the
		// row has no default, so null is returned before any query runs.
		long costDimensionId = costDimensionDy.getLong("id");
		JSONArray defaultValArr = defaultValueMap.get(costDimensionId);
		if (defaultValArr == null || defaultValArr.size() == 0) {
			return null;
		}

		// 根据规则数据建立查询条件，或者取固定值
		List<Map<String, Object>> propFilterMapList = getDefaultValRule(defaultValArr, entityNumber);

		// 按顺序从规则列表中查询，直到找到第一个规则匹配的值
		StringBuilder sb = new StringBuilder();
		// resultValObj stays null when every rule is skipped or yields nothing, and the null check
		// below then ends the lookup.
		Object resultValObj = null;
		try{
			resultValObj = getDefaultValue(propFilterMapList, entityNumber, sourceId, sb);
		}catch (Exception e){
			LOGGER.info("CalculateChainDefaultValueHelper getDefaultValue error", e.getMessage());
			// Any failure in the rule queries is wrapped with its message, so callers receive a
			// business exception instead of the raw one.
			throw new KDBizException(e,new ErrorCode("", e.getMessage()));
		}

		LOGGER.info("CalculateChainDefaultValueHelper getDefaultValue resultValObj {}" , resultValObj);
		if (resultValObj == null) {
			return null;
		}

		// When resultValObj is non-null, sb always holds the property name of the matching rule,
		// or "id" if that rule had none. For example, a rule with fixed value "1001" and no
		// property gives propName "id", and the lookup then filters on id = 1001.
		String propName = sb.toString();
		//根据计算链行数据对应起来的取值维度对应的实体名称，查实际数据,
		String dimValue = null;
		try{
			dimValue = getBaseDataPropDimValueDy(resultValObj, propName, costDimensionDy);
		}catch (Exception e){
			LOGGER.info("CalculateChainDefaultValueHelper getBaseDataPropDimValueDy error", e.getMessage());
			// For example, a non-numeric fixed value paired with an id-type property name makes
			// Long.valueOf throw NumberFormatException, which surfaces here as a KDBizException.
			throw new KDBizException(e,new ErrorCode("", e.getMessage()));
		}

		LOGGER.info("GenerateCostSetUpDefaultValueHelper getBaseDataPropDimValueDy dimValue {}" , dimValue);
		// An empty number or name on the matched record is handled the same way as finding no
		// record.
		if (SWCStringUtils.isEmpty(dimValue)) {
			return null;
		}
		return dimValue;
	}

	/**
	 * 从规则列表中查询源实体，直到找到第一个非空的数据
	 * 
	 * @param propFilterMapList
	 *            规则列表
	 * @param entityName
	 *            源实体
	 * @param sourceId
	 *            源数据id
	 * @param sb
	 *            返回取值所用的属性名称
	 * @return Object 取到的值
	 */
	private static Object getDefaultValue(List<Map<String, Object>> propFilterMapList, String entityName,
			Long sourceId, StringBuilder sb) {

		// Without a source entity nothing can be queried, so no rule is tried.
		if (SWCStringUtils.isEmpty(entityName)) {
			return null;
		}
		Object resultValObj = null;
		// 每个值不为空则跳出循环
		for (Map<String, Object> propFilterMap : propFilterMapList) {
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);
			String propName = (String) propFilterMap.get("propName");
			// sb is reset for every rule, so on return it holds only the name belonging to the
			// rule that produced the result.
			sb.setLength(0);
			sb.append(SWCStringUtils.isEmpty(propName) ? "id" : propName);
			String fixedValue = (String) propFilterMap.get("fixedValue");
			QFilter qFilter = (QFilter) propFilterMap.get("qFilter");
			// The selected fields always include id. For example, propName "number" selects
			// "id,number", while a blank or "id" propName selects only "id".
			String prop = SWCStringUtils.isEmpty(propName) || "id".equals(propName) ? "id" : "id," + propName;
			// 无过滤条件
			if (qFilter == null) {
				// 有固定值优先从此固定值获取
				if (SWCStringUtils.isNotEmpty(fixedValue)) {
					// A rule without a filter returns its fixed value at once, even when sourceId
					// is null.
					return fixedValue;
				}
				// 指定源字段
				if (SWCStringUtils.isNotEmpty(propName)) {
					// Reading a source field needs the source record's id; without it, this rule
					// is skipped and the next one is tried.
					if (sourceId == null) {
						continue;
					}
					DynamicObject sourceObj = serviceHelper.queryOriginalOne(prop, sourceId);
					resultValObj = sourceObj == null ? null : sourceObj.get(propName);
				}
			}
			// 从数据获取
			else {
				// 如果id为空则跳过此次循环
				if (sourceId == null) {
					// A filtered rule always needs sourceId, because a match is decided by
					// comparing each returned row's id with it.
					continue;
				}
				// 否则根据配置的QFilter查询，再按id匹配
				DynamicObject[] sourceObjArr = serviceHelper.queryOriginalArray(prop, new QFilter[] {
						qFilter
				});
				if (sourceObjArr.length == 0) {
					continue;
				}

				for (DynamicObject sourceObj : sourceObjArr) {
					// The filter only qualifies the source record: the rule applies when sourceId
					// is among the returned rows. For example, if the filter returns ids 5 and 7
					// and sourceId is 7, the fixed value is returned, or else the configured
					// property of row 7 is read.
					if (sourceObj.getLong("id") == sourceId) {
						// 有固定值优先从此固定值获取
						if (SWCStringUtils.isNotEmpty(fixedValue)) {
							return fixedValue;
						}
						// 指定源字段
						if (SWCStringUtils.isNotEmpty(propName)) {
							// The property may be null here, in which case the check below lets
							// the next rule be tried.
							resultValObj = sourceObj.get(propName);
							break;
						}
					}
				}
			}

			// Rules are tried in list order and the first non-null value wins, so earlier rules
			// take priority.
			if (resultValObj != null) {// 取到非空数据值，跳出循环
				break;
			}
			// else继续循环
		}

		return resultValObj;
	}

	/**
	 * propFilterMap.put("propName", null); propFilterMap.put("fixedValue", null);
	 * propFilterMap.put("qFilter", qFilter);
	 * 
	 * @param defaultValArr
	 *            默认值规则
	 * @param entityNumber
	 *            源实体
	 * @return List<Map<String,Object>> 规则列表
	 */
	private static List<Map<String, Object>> getDefaultValRule(JSONArray defaultValArr, String entityNumber) {
		List<Map<String, Object>> propFilterMapList = new ArrayList<>(defaultValArr.size());
		// With no entity name, no rule can build a filter, so an empty list is returned.
		if (SWCStringUtils.isEmpty(entityNumber)) {
			return propFilterMapList;
		}
		for (Object defaultValObj : defaultValArr) {
			if (!(defaultValObj instanceof JSONObject)) {
				// The first element that is not a JSON object stops parsing, and all elements
				// after it are ignored.
				break;
			}
			JSONObject defaultRuleObj = (JSONObject) defaultValObj;
			Map<String, Object> propFilterMap = new HashMap<>(3);
			// The map is added to the list before it is filled. A rule without a
			// defaultvalruleentval object is therefore still kept, just with no qFilter key, and
			// getDefaultValue treats it as an unfiltered rule.
			propFilterMapList.add(propFilterMap);
			String fixedValueVal = defaultRuleObj.getString("fixedvalueval");
			propFilterMap.put("fixedValue", fixedValueVal);
			propFilterMap.put("propName", defaultRuleObj.getString("objectproperties"));
			JSONObject defaultValRuleEntObj = defaultRuleObj.getJSONObject("defaultvalruleentval");// 识别字段json
			if (defaultValRuleEntObj == null) {
				continue;
			}
			String filterCondition = defaultValRuleEntObj.getString("filterCondition");
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			// The filter-grid JSON is converted against the source entity's metadata into the
			// QFilter that getDefaultValue later runs.
			QFilter qFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, filterCondition);
			propFilterMap.put("qFilter", qFilter);
		}
		return propFilterMapList;
	}

	/**
	 * 获取计算链维度行基础数据的实际值
	 * 
	 * @param resultValObj
	 *            取到的值
	 * @param propName
	 *            取值所用的属性名称
	 * @param costDimensionDy
	 *            维度基本信息分录行数据包
	 * @return String 维度取值（编码或名称）
	 */
	private static String getBaseDataPropDimValueDy(@SuppressWarnings("all") Object resultValObj, String propName,
			DynamicObject costDimensionDy) {
		// valuetype "1" reads from the base-data entity named in valuesource; any other value
		// falls back to bos_assistantdata_detail.
		String valueType = costDimensionDy.getString("valuetype");
		// 根据valuesource，获取源实体
		String entityNumber = "1".equals(valueType) ? costDimensionDy.getString("valuesource.number")
				: "bos_assistantdata_detail";
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		// 实体的属性集合
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		// 通过属性名称判断来源的id还是号码，还是名称
		QFilter qFilter = getQFilterByPropName(resultValObj, propName);

		QFilter[] allFilter = new QFilter[] {
				qFilter
		};

		// 存在版本字段时只查当前版本
		if (dataEntityType.getProperty("iscurrentversion") != null) {
			// Each optional condition is appended to allFilter, so a record must satisfy all of
			// them as well as the id, number or name filter.
			allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[] {
					new QFilter("iscurrentversion", "=", Boolean.TRUE)
			});
		}

		if (dataEntityType.getProperty("datastatus") != null) {
			// Records whose datastatus is one of SWCHisBaseConstants' invalid statuses are
			// excluded.
			allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[] {
					new QFilter("datastatus", "not in", SWCHisBaseConstants.getInValidStatus())
			});
		}

		// 判断实体包含启用属性存在数据库映射，则在查询时过滤出启用的，不包含则不需要
		boolean enableDbFlag = isExistDbFlag(properties, "enable");
		String props = SWCEntityServiceHelper.getSelectProperties(entityNumber);
		// enable must appear as a whole comma-separated token among the selectable properties and
		// also map to a database column. haos_adminorghrf7 never gets the enable filter.
		if ((props.contains(",enable,") || props.startsWith("enable,") || props.endsWith(",enable"))
				&& !"haos_adminorghrf7".equals(entityNumber)) {
			if (enableDbFlag) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[] {
						new QFilter("enable", "=", "1")
				});
			}
		}

		// 判断实体包含状态属性存在数据库映射，则在查询时过滤出已审核的，不包含则不需要
		boolean statusDbFlag = isExistDbFlag(properties, "status");
		// The same token and column test applies to status; when both pass, only records with
		// status "C" can match.
		if (props.contains(",status,") || props.startsWith("status,") || props.endsWith(",status")) {
			if (statusDbFlag) {
				allFilter = (QFilter[]) ArrayUtils.addAll(allFilter, new QFilter[] {
						new QFilter("status", "=", "C")
				});
			}
		}

		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);

		// Only id, number and name are selected, which is all that is needed to return the display
		// value.
		DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,number,name", allFilter);

		// Exactly one match is required. For example, if two records share a name and propName
		// contains "name", two rows come back and null is returned after logging.
		if (dynamicObjects.length == 1) {// 按理要取到唯一的一条数据
			DynamicObject dynamicObject = dynamicObjects[0];
			String displayProp = costDimensionDy.getString("displayproperty");
			// displayproperty "1" returns the number; any other value, including null, returns the
			// name.
			return "1".equals(displayProp) ? dynamicObject.getString("number")
					: dynamicObject.getString("name");
		} else if (dynamicObjects.length > 1) {
			LOGGER.info("CalculateChainDefaultValueHelper getBaseDataPropDimValueDy result > 1");
		} else {
			LOGGER.info("CalculateChainDefaultValueHelper getBaseDataPropDimValueDy result not find");
		}

		return null;

	}

	/**
	 * A property counts as stored only when it exists and has a non-empty alias; a missing
	 * property gives false.
	 */
	private static boolean isExistDbFlag(DataEntityPropertyCollection properties, String key) {
		boolean isDbFlag = false;
		IDataEntityProperty iDataEntityProperty = properties.get(key);
		if (iDataEntityProperty != null) {
			String dbName = iDataEntityProperty.getAlias();
			if (SWCStringUtils.isNotEmpty(dbName)) {
				isDbFlag = true;
			}
		}
		return isDbFlag;
	}

	/**
	 * 根据属性名称判断按何种字段查询 1.空则按id 2.包含name按名称 3.包含number按编码 4.其余按id
	 * 
	 * @param resultValObj
	 *            取到的值
	 * @param propName
	 *            属性名称
	 * @return QFilter 查询条件
	 */
	private static QFilter getQFilterByPropName(@SuppressWarnings("all") Object resultValObj,
			@SuppressWarnings("all") String propName) {
		// "name" is tested before "number", so a property such as "number_name" filters by name.
		// An empty or unmatched property filters by id, which parses the value with Long.valueOf
		// and throws NumberFormatException when it is not numeric. The value is compared as its
		// String.valueOf text.
		String resultVal = String.valueOf(resultValObj);
		// 如果属性为空则为id
		return propName.isEmpty() ? new QFilter("id", "=", Long.valueOf(resultVal))
				: // 包含name则是名称
				(propName.contains("name") ? new QFilter("name", "=", resultVal)
						: // 根据number，或者工号则是number
						((propName.contains("number") || propName.contains("empnumber"))
								? new QFilter("number", "=", resultVal)
								: new QFilter("id", "=", Long.valueOf(resultVal))
						)
				);
	}

}
