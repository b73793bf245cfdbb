/*
 * Looks up the mapping object linked to a form, then queries the existing mapping rows for a
 * payroll org, optionally narrowed to a payroll group, so callers can find salary items that are
 * already mapped. Both queries first resolve the mapping object id through getCostMapObjId, then
 * add org, status and self-exclusion conditions.
 */
package kd.swc.pcs.business.costmap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 成本项目映射相关帮助类
 */
public class CostItemMapHelper {

  /**
   * 查询成本核算映射对象
   * @param formId 成本项目映射表单标识
   * @return 查询到的成本核算映射对象id
   */
  public static long getCostMapObjId(final String formId){
    SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_mapobj");
    QFilter mapObjIdFilter = new QFilter("entityobject.id", "=", formId);
    DynamicObject mapObjResultDy = helper.queryOne("id", new QFilter[]{mapObjIdFilter});
    // queryOne yields null when no pcs_mapobj row references the form, and 0 is returned in that
    // case, so later mapobj.id filters use 0.
    return mapObjResultDy == null ? 0L : mapObjResultDy.getLong("id");
  }

  /**
   * 根据核算组织查询已存在数据库中的薪资项目
   */
  public static DynamicObject[] queryExistDBSalaryItemByOrg(long hrOrgId, long id, String billName) {
    SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costpayrollcalmap");
    long costMapObjId = getCostMapObjId(billName);
    QFilter filter = new QFilter("mapobj.id", "=", costMapObjId);
    filter.and(new QFilter("hrorg.id", "=", hrOrgId));
    filter.and(new QFilter("datastatus", "in", new String[]{"0", "1", "-3"}));
    // A nonzero id removes that row from the result, so a record being checked is never compared
    // with itself; an id of 0 skips this exclusion.
    if (id != 0L) {
      filter.and(new QFilter("id", "!=", id));
    }
    return helper.query("id,costitem,salaryitem", new QFilter[]{filter});
  }

  /**
   * Applies the same rules as queryExistDBSalaryItemByOrg, but reads pcs_costpayrollgroupmap and
   * also requires source.id to equal the payroll group id.
   */
  public static DynamicObject[] queryExistDBSalaryItemByOrgAndGroup(long hrOrgId,long payrollGroupId,
      long id, String billName){
    SWCDataServiceHelper helper = new SWCDataServiceHelper(
        "pcs_costpayrollgroupmap");
    long costMapObjId = getCostMapObjId(billName);
    QFilter filter = new QFilter("mapobj.id", "=", costMapObjId);
    filter.and(new QFilter("source.id", "=", payrollGroupId));
    filter.and(new QFilter("hrorg.id", "=", hrOrgId));
    filter.and(new QFilter("datastatus", "in", new String[]{"0", "1", "-3"}));
    if (id != 0L) {
      filter.and(new QFilter("id", "!=", id));
    }
    return helper.query("id,costitem,salaryitem", new QFilter[]{filter});
  }
}
