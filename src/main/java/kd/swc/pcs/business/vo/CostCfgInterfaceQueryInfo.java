/*
 * Carries, in one serializable object, the ids, records and lookup maps a cost-dimension interface
 * query needs: the cost structure and adapter, organisation and adapter maps, per-source-type maps
 * of original bills, cache rows and actual process bills, per-entry-column maps, the keys of cache
 * rows still to add, and the ids and keys of cache rows already stored. It holds no logic, and
 * each getter returns the very object last stored, so code that fills one of these maps in place
 * changes what every later reader sees.
 */
package kd.swc.pcs.business.vo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核算维度接口查询所需数据
 */
public class CostCfgInterfaceQueryInfo implements Serializable {
    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -1395617292986100486L;

    // 核算结构id
    private Long costStruId;

    // 校准类型id
    private Long costAdapterId;

    // 核算结构DyO
    private DynamicObject costStruDy;

    // 校准类型
    private DynamicObject costAdapterDy;

    // 组织信息数据Map
    private Map<Long, DynamicObject> orgMap;

    // 校准类型数据Map
    private Map<Long, DynamicObject> costAdapterMap;

    // 来源类型下核算维度对应原始单据所有Map （key：sourcetypeId；value：<原始单据id, 原始单据dyo> ）
    private Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap;

    // 来源类型下核算维度对应的数据缓存表所有Map（key：sourcetypeId；value：<核算维度对应主数据的主键，核算维度缓存表dyo>）
    private Map<Long, Map<Long, DynamicObject>> oriDBKeyAndCostCfgDyMap;

    // 来源类型下实际过程单据所有Map （key：sourcetypeId；value：<实际过程单据id, 实际过程单据dyo> ）
    private Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap;

    // 分录核算维度下原始单据所有Map （key：维度所在分录列名；value：<原始单据id, 原始单据dyo> ）
    private Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap;

    // 需要增加核算维度缓存的单据集合
    private Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap;

    // 当前已存在缓存ID-认定信息Map
    private Map<String, Long> costCfgExistKeyAndIdMap;

    // 已存在的核算维度缓存表ID集合
    private Set<Long> allCostCfgExistIdSet;

    /**
     * Leaves every field null for callers that fill the object through setters; the getters return
     * null until then, so readers must check before iterating.
     */
    public CostCfgInterfaceQueryInfo() {}

    /**
     * Arguments follow the field order, and each reference is stored as passed, with no copying
     * and no null checks, so the caller and this object share the same maps and sets afterwards.
     */
    public CostCfgInterfaceQueryInfo(Long costStruId, Long costAdapterId, DynamicObject costStruDy,
        DynamicObject costAdapterDy, Map<Long, DynamicObject> orgMap, Map<Long, DynamicObject> costAdapterMap,
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap,
        Map<Long, Map<Long, DynamicObject>> oriDBKeyAndCostCfgDyMap,
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap,
        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap,
        Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap, Map<String, Long> costCfgExistKeyAndIdMap,
        Set<Long> allCostCfgExistIdSet) {
        this.costStruId = costStruId;
        this.costAdapterId = costAdapterId;
        this.costStruDy = costStruDy;
        this.costAdapterDy = costAdapterDy;
        this.orgMap = orgMap;
        this.costAdapterMap = costAdapterMap;
        this.sourceTypeAndCostIdDyMap = sourceTypeAndCostIdDyMap;
        this.oriDBKeyAndCostCfgDyMap = oriDBKeyAndCostCfgDyMap;
        this.sourceTypeAndActualIdDyMap = sourceTypeAndActualIdDyMap;
        this.entryDimDyColumnAndIdDyMap = entryDimDyColumnAndIdDyMap;
        this.sourceTypeAndCostCfgAddKeyMap = sourceTypeAndCostCfgAddKeyMap;
        this.costCfgExistKeyAndIdMap = costCfgExistKeyAndIdMap;
        this.allCostCfgExistIdSet = allCostCfgExistIdSet;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    public void setCostStruId(Long costStruId) {
        this.costStruId = costStruId;
    }

    public Long getCostAdapterId() {
        return costAdapterId;
    }

    public void setCostAdapterId(Long costAdapterId) {
        this.costAdapterId = costAdapterId;
    }

    public DynamicObject getCostStruDy() {
        return costStruDy;
    }

    public void setCostStruDy(DynamicObject costStruDy) {
        this.costStruDy = costStruDy;
    }

    public DynamicObject getCostAdapterDy() {
        return costAdapterDy;
    }

    public void setCostAdapterDy(DynamicObject costAdapterDy) {
        this.costAdapterDy = costAdapterDy;
    }

    public Map<Long, DynamicObject> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<Long, DynamicObject> orgMap) {
        this.orgMap = orgMap;
    }

    public Map<Long, DynamicObject> getCostAdapterMap() {
        return costAdapterMap;
    }

    public void setCostAdapterMap(Map<Long, DynamicObject> costAdapterMap) {
        this.costAdapterMap = costAdapterMap;
    }

    /**
     * The outer key is the source type id and the inner key is the original bill id.
     */
    public Map<Long, Map<Long, DynamicObject>> getSourceTypeAndCostIdDyMap() {
        return sourceTypeAndCostIdDyMap;
    }

    public void setSourceTypeAndCostIdDyMap(Map<Long, Map<Long, DynamicObject>> sourceTypeAndCostIdDyMap) {
        this.sourceTypeAndCostIdDyMap = sourceTypeAndCostIdDyMap;
    }

    /**
     * The outer key is the source type id and the inner key is the primary key of the master data
     * behind a cache row.
     */
    public Map<Long, Map<Long, DynamicObject>> getOriDBKeyAndCostCfgDyMap() {
        return oriDBKeyAndCostCfgDyMap;
    }

    public void setOriDBKeyAndCostCfgDyMap(Map<Long, Map<Long, DynamicObject>> oriDBKeyAndCostCfgDyMap) {
        this.oriDBKeyAndCostCfgDyMap = oriDBKeyAndCostCfgDyMap;
    }

    /**
     * The outer key is the source type id and the inner key is the actual process bill id.
     */
    public Map<Long, Map<Long, DynamicObject>> getSourceTypeAndActualIdDyMap() {
        return sourceTypeAndActualIdDyMap;
    }

    public void setSourceTypeAndActualIdDyMap(
        Map<Long, Map<Long, DynamicObject>> sourceTypeAndActualIdDyMap) {
        this.sourceTypeAndActualIdDyMap = sourceTypeAndActualIdDyMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getEntryDimDyColumnAndIdDyMap() {
        return entryDimDyColumnAndIdDyMap;
    }

    public void setEntryDimDyColumnAndIdDyMap(
        Map<Long, Map<Long, DynamicObject>> entryDimDyColumnAndIdDyMap) {
        this.entryDimDyColumnAndIdDyMap = entryDimDyColumnAndIdDyMap;
    }

    /**
     * Keys are source type ids; each set holds the string keys of cache rows that still have to be
     * created, and it is returned live so entries can be added to it directly.
     */
    public Map<Long, Set<String>> getSourceTypeAndCostCfgAddKeyMap() {
        return sourceTypeAndCostCfgAddKeyMap;
    }

    /**
     * Replaces the whole map reference rather than merging into the map held before.
     */
    public void setSourceTypeAndCostCfgAddKeyMap(Map<Long, Set<String>> sourceTypeAndCostCfgAddKeyMap) {
        this.sourceTypeAndCostCfgAddKeyMap = sourceTypeAndCostCfgAddKeyMap;
    }

    /**
     * Maps the string key of an existing cache row to that row's id.
     */
    public Map<String, Long> getCostCfgExistKeyAndIdMap() {
        return costCfgExistKeyAndIdMap;
    }

    public void setCostCfgExistKeyAndIdMap(Map<String, Long> costCfgExistKeyAndIdMap) {
        this.costCfgExistKeyAndIdMap = costCfgExistKeyAndIdMap;
    }

    /**
     * The ids of all cache rows that already exist, returned as the same set that was stored.
     */
    public Set<Long> getAllCostCfgExistIdSet() {
        return allCostCfgExistIdSet;
    }

    public void setAllCostCfgExistIdSet(Set<Long> allCostCfgExistIdSet) {
        this.allCostCfgExistIdSet = allCostCfgExistIdSet;
    }

}
