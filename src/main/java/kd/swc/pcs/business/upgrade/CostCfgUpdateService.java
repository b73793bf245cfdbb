/*
 * Refreshes cached cost-dimension rows and keeps per-employee cost settings pointing at the
 * current primary position relationship. updateCostCfgDimValueByType goes through each adaption
 * record and counts the matching dimension rows of the form's source type. It loads those rows
 * whole or in pages of BATCH_SIZE and passes slices of them to CostCfgUpdateHelper. On the
 * employee side, a caller builds a filter with getEmpPosOrgRelFilterForDate and finds employees
 * with overlapping primary relationships through getEmpRelConflictSet. It then passes the
 * relationship rows and that set to updateCostEmpCfgRelValueFromRel, which rewrites only the
 * changed pcs_costempcfg rows and skips the conflicted employees.
 */
package kd.swc.pcs.business.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.common.constants.CostExportConstants;

/**
 * 核算维度对象缓存更新服务
 */
public class CostCfgUpdateService {
    private static final Log logger = LogFactory.getLog(CostCfgUpdateService.class);
    /**
     * 分页查询大小
     */
    public final static Integer BATCH_SIZE = 10000;

    public CostCfgUpdateService() {
    }

    public void updateCostCfgDimValueByType(String billFormId, DynamicObject[] costAdaptionQueryArray) {
        // The source type id is resolved once per form and shared by every adaption's filter, so
        // all counts and loads below only see rows of this form's type.
        Long costCfgTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        for (DynamicObject costAdaptionDy : costAdaptionQueryArray) {
            String selectField = SWCEntityServiceHelper.getSelectProperties(billFormId);
            long costAdaptionId = costAdaptionDy.getLong("id");
            SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper(billFormId);
            QFilter costCfgFilter = new QFilter("sourcetype.id", QCP.equals, costCfgTypeId);
            costCfgFilter.and(new QFilter("costadapter.id", QCP.equals, costAdaptionId));
            // Counting first chooses between skipping, one full load or paged loads, so an
            // adaption with no rows costs a single count query.
            int costCfgCount = costCfgHelper.count(new QFilter[] { costCfgFilter });
            if (costCfgCount <= 0) {
                logger.info("CostCfgUpdateService updateCostCfgDimValueByType costCfgQueryArray is empty!");
                continue;
            } else if (costCfgCount > BATCH_SIZE) {
                // Example: 25000 rows gives ceil(2.5) = 3 pages, loaded as pages 0, 1 and 2 of up
                // to 10000 rows each; ordering by id asc keeps the page boundaries consistent from
                // one call to the next.
                int totalPages = (int)Math.ceil(costCfgCount * 1.0 / BATCH_SIZE);
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    // 分页查询
                    DynamicObject[] relQueryResultArray =
                        BusinessDataServiceHelper.load(billFormId, selectField, new QFilter[] { costCfgFilter },
                            "id asc", pageIndex, BATCH_SIZE);
                    updateCostCfgDimValueBatch(billFormId, costAdaptionId, relQueryResultArray);
                }
            } else {
                DynamicObject[] relQueryResultArray =
                    BusinessDataServiceHelper.load(billFormId, selectField, new QFilter[] { costCfgFilter }, "id asc");
                updateCostCfgDimValueBatch(billFormId, costAdaptionId, relQueryResultArray);
            }
        }
    }

    /**
     * 批量刷新核算维度
     */
    private void updateCostCfgDimValueBatch(String billFormId, long costAdaptionId,
        DynamicObject[] relQueryResultArray) {
        if (relQueryResultArray == null) {
            return;
        }
        List<DynamicObject> relQueryResultList = Arrays.asList(relQueryResultArray);
        // Splits the loaded rows into consecutive slices of CostExportConstants.PAGE_SIZE so each
        // helper call works on a bounded list; Guava's partition gives views over the same list
        // rather than copies.
        List<List<DynamicObject>> partitionList = Lists.partition(relQueryResultList, CostExportConstants.PAGE_SIZE);
        for (List<DynamicObject> subPartitionList : partitionList) {
            CostCfgUpdateHelper.updateCostCfgDimValue(billFormId, costAdaptionId, subPartitionList);
        }
    }


    /**
     * 查询当前日期下存在多个有效主任职的员工
     * @param employeeIdList 员工ID列表，为空时不按员工过滤
     * @return Set<Long> 主任职有效时间 存在多个的员工ID
     */
    public Set<Long> getEmpRelConflictSet(List<Long> employeeIdList) {
        // The same instant is bound to both placeholders, so a relationship counts as active when
        // its start date is on or before now and its end date is on or after now.
        Date date = new Date();
        List<Date> paramList = new ArrayList<>(2);
        paramList.add(date);
        paramList.add(date);
        //存在多个有效主任职有效日期时间冲突
        String checkSql = "select A.femployeeid"
            + " from t_hrpi_empposorgrel A left join t_hrpi_assignment B on A.fassignmentid = B.fid "
            + " where A.fisprimary = '1' and B.fisprimary = '1'"
            + " and A.fstartdate <= ?"
            + " and A.fenddate >= ? "
            + getEmployeeFilterSQL(employeeIdList)
            + " group by A.femployeeid having count(A.femployeeid) > 1";
        // Holds each employee id at most once; an empty set means no employee has more than one
        // active primary relationship.
        Set<Long> conflictSet = new HashSet<>(10);
        // The DataSet is closed by try-with-resources whether the loop finishes or throws.
        try (
            DataSet dataSet = SWCDbUtil
            .queryDataSet("getEmpRelConflictSet", DBRoute.of("hr"), checkSql, paramList.toArray())) {
            if (dataSet.hasNext()) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    conflictSet.add(row.getLong("femployeeid"));
                }
            }
            return conflictSet;
        }

    }

    /**
     * 构建员工过滤SQL，使用员工列表批量查询
     */
    private String getEmployeeFilterSQL(List<Long> employeeIdList){
        // A null or empty list yields a blank fragment, so the query checks every employee;
        // otherwise the ids are joined, e.g. [3, 8] becomes " and A.femployeeid in ( 3,8 ) ".
        if (CollectionUtils.isEmpty(employeeIdList)) {
            return " ";
        }
        return String
            .format(" and A.femployeeid in ( %s ) ",
                employeeIdList.stream().map(String::valueOf).collect(Collectors.joining(",")));
    }
    /**
     * 获取员工任职关系过滤器 近期修改过的员工任职关系
     */
    public QFilter getEmpPosOrgRelFilterForDate(Date taskLastDate, List<Long> employeeIdList) {
        Date now = new Date();
        //主任职 启用的 最新数据
        QFilter empRelFilter = new QFilter("isprimary", QCP.equals, "1");
        empRelFilter.and(new QFilter("assignment.isprimary", QCP.equals, "1"));
        empRelFilter.and("iscurrentdata", QCP.equals, "1");
        // Without taskLastDate every current primary relationship matches; with it, only rows
        // modified at or after that moment match.
        if(taskLastDate != null) {
            empRelFilter.and(new QFilter("modifytime", ">=", taskLastDate) );
        }
        // An empty list leaves employees unfiltered, the same rule getEmployeeFilterSQL applies.
        if (!CollectionUtils.isEmpty(employeeIdList)) {
            empRelFilter.and(new QFilter("employee.id", QCP.in, employeeIdList));
        }
        return  empRelFilter;
    }


    /**
     * 更新所有核算到人的核算维度员工任职关系值
     * 如果主任职关系修改过 则核算到人 任职关系也一并修改
     */
    public void updateCostEmpCfgRelValueFromRel(Set<Long> conflictSet ,List<DynamicObject> subPartitionList) {
        if (CollectionUtils.isEmpty(subPartitionList)) {
            logger.info("CostCfgUpdateService updateCostEmpCfgRelValue subpartitionList is empty");
            return;
        }
        //员工 与 员工任职关系 key 员工ID value 员工任职关系ID
        Map<Long, Long> empIdAndRelMap = new HashMap<>(16);
        // Maps each employee id to a relationship id; rows with no employee are skipped, and if an
        // employee appears twice the later row's id wins.
        for(DynamicObject empPosOrgRelDy : subPartitionList) {
            long employeeId = empPosOrgRelDy.getLong("employee.id");
            if(employeeId == 0){
                continue;
            }
            long empPosOrgRelId = empPosOrgRelDy.getLong("id");
            empIdAndRelMap.put(employeeId,empPosOrgRelId);
        }
        // Any failure in the query or save is logged and rethrown as KDBizException carrying the
        // original message, so callers only see one business exception type.
        try {
            updateCostEmpCfgBatchFromRel(conflictSet, subPartitionList, empIdAndRelMap);
        } catch (Exception exception) {
            logger.error("CostCfgUpdateService updateCostEmpCfgRelValue is Error!",exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
    }

    /**
     * 如果主任职关系修改过 则核算到人 任职关系也一并修改
     *
     * @param conflictSet         存在多个有效主任职的员工ID，这些员工不做修改
     * @param subRelPartitionList 员工任职关系分页列表
     * @param empIdAndRelMap      员工ID与员工任职关系ID键值对
     */
    public void updateCostEmpCfgBatchFromRel(Set<Long> conflictSet,List<DynamicObject> subRelPartitionList, Map<Long, Long> empIdAndRelMap) {
        if (CollectionUtils.isEmpty(subRelPartitionList) || CollectionUtils.isEmpty(empIdAndRelMap)) {
            return;
        }
        // Zero employee ids are left out so the in-filter only names real employees.
        List<Long> empIdList = new ArrayList<>(10);
        for (DynamicObject empPosOrgRelDy : subRelPartitionList) {
            long employeeId = empPosOrgRelDy.getLong("employee.id");
            if (employeeId == 0) {
                continue;
            }
            empIdList.add(employeeId);
        }
        QFilter sourceIdFilter = new QFilter("source.id", QCP.in, empIdList);
        SWCDataServiceHelper costEmpCfgHelper = new SWCDataServiceHelper("pcs_costempcfg");
        String selectField = SWCEntityServiceHelper.getSelectProperties("pcs_costempcfg");
        DynamicObject[] costEmpCfgQueryArray =
                costEmpCfgHelper.query(selectField, new QFilter[]{sourceIdFilter});
        if (costEmpCfgQueryArray == null || costEmpCfgQueryArray.length == 0) {
            logger.info("CostCfgUpdateService updateCostEmpCfgBatch costEmpCfgQueryArray is empty");
            return;
        }
        List<DynamicObject> updateCostEmpCfgDyList = new ArrayList<>(10);
        for (DynamicObject costEmpCfgDy : costEmpCfgQueryArray) {
            long sourceId = costEmpCfgDy.getLong("source.id");
            if (sourceId == 0) {
                continue;
            }
            // Employees in conflictSet keep their stored relationship, because more than one
            // active primary relationship leaves no single value to assign.
            if (!CollectionUtils.isEmpty(conflictSet) && conflictSet.contains(sourceId)) {
                logger.info("CostCfgUpdateService conflictSet sourceId : {}", sourceId);
                continue;
            }
            long oldEmpPosOrgRelId = costEmpCfgDy.getLong("empposorgrel.id");
            Long newEmpPosOrgRelId = empIdAndRelMap.get(sourceId);
            // Only a non-zero new id that differs from the stored one causes an update. Example:
            // source 100 stored with relationship 5 and mapped to 7 is set to 7 and saved; if it
            // is mapped to 5, it is left out.
            if (!(newEmpPosOrgRelId == null || newEmpPosOrgRelId == 0)) {
                // The Long is unboxed against the primitive, so this compares values, not
                // references.
                if (newEmpPosOrgRelId != oldEmpPosOrgRelId) {
                    costEmpCfgDy.set("empposorgrel", newEmpPosOrgRelId);
                    updateCostEmpCfgDyList.add(costEmpCfgDy);
                }
            }
        }
        if (CollectionUtils.isEmpty(updateCostEmpCfgDyList)) {
            logger.info("CostCfgUpdateService updateCostEmpCfgDyList is  empty");
            return;
        }
        // All changed rows are written in a single save call, and nothing is saved when none
        // changed.
        costEmpCfgHelper.save(updateCostEmpCfgDyList.toArray(new DynamicObject[0]));
        logger.info("CostCfgUpdateService updateCostEmpCfgDyList size : {}", updateCostEmpCfgDyList.size());
    }


}
