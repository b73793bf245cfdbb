/*
 * Serves the cost item mapping forms: it wraps the helper queries, clears or confirms field
 * changes, refreshes the parent list after a successful save, and builds permission filters for
 * base data pickers. The selection callback and showConfirm work together through the page cache.
 * A picked value goes straight into an empty field, but when the field already holds a value, the
 * value is parked under newValue until the user confirms. The filter builders append to a
 * caller-owned list instead of returning a new one.
 */
package kd.swc.pcs.business.costmap.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.pcs.business.costmap.CostItemMapHelper;

public class CostItemMapService {

    private static final Log LOGGER = LogFactory.getLog(CostItemMapService.class);

    /**
     * Thin delegates to CostItemMapHelper, kept on the service so form plugins need only this
     * object.
     */
    public long getCostMapObjId(final String formId) {
        return CostItemMapHelper.getCostMapObjId(formId);
    }

    public DynamicObject[] queryExistDBSalaryItemByOrg(long hrOrgId, long id, String billName) {
        return CostItemMapHelper.queryExistDBSalaryItemByOrg(hrOrgId, id, billName);
    }

    public DynamicObject[] queryExistDBSalaryItemByOrgAndGroup(long hrOrgId, long payrollGroupId, long id, String billName) {
        return CostItemMapHelper.queryExistDBSalaryItemByOrgAndGroup(hrOrgId, payrollGroupId, id,
                billName);
    }

    /**
     * 核算组织变更设值为空
     */
    public void orgChange(PropertyChangedArgs e, String key, IFormView view) {
        // Only the first entry of the change set is read, so a multi-row change affects just that
        // row's old and new values.
        DynamicObject orgDy = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (orgDy == null) {
            view.getModel().setValue(key, null);
        } else {
            long newId = orgDy.getLong("id");
            DynamicObject oldDy = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // The dependent field is cleared when the org is removed or when it changes from one
            // org to another (for example id 100 to 200). Choosing an org while the old value is
            // null, or picking the same org again, keeps the field.
            if (oldDy != null) {
                long oldId = oldDy.getLong("id");
                if (newId != oldId) {
                    view.getModel().setValue(key, null);
                }
            }
        }
    }

    /**
     * costMap模态回调
     */
    public void costMapCloseCallBack(ClosedCallBackEvent closedCallBackEvent, IFormView view, String name) {
        // An empty return (nothing picked or the dialog was cancelled) leaves the form unchanged.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (SWCObjectUtils.isEmpty(returnData)) {
            return;
        }
        //新值
        Long primaryKeyValue = (Long) returnData.get(0).getPrimaryKeyValue();
        //旧值
        String actionId = closedCallBackEvent.getActionId();
        String baseDataIdKey = actionId + ".id";
        // The action id doubles as the field key: for action source, this reads source.id, and 0
        // means the field has no value yet.
        long oldValue = view.getModel().getDataEntity().getLong(baseDataIdKey);
        //字段为空可以直接赋值，不需要弹出确认框
        if (oldValue == 0) {
            // With no old value there is nothing to lose, so the first selected row's key is
            // written directly.
            view.getModel().setValue(actionId, primaryKeyValue);
        } else {
            //字段不为空，需要用户确认
            //将新值保存到缓存中
            SWCPageCache swcPageCache = new SWCPageCache(view);
            // The chosen key waits in the page cache until the confirm callback, registered with
            // actionId and name, is answered.
            swcPageCache.put("newValue", primaryKeyValue);
            //弹出确认框
            showConfirm(actionId, view, name);
        }
    }

    private void showConfirm(String actionId, IFormView view, String name) {
        // Only the source action shows a prompt, warning that the salary items will be cleared.
        // For any other action id nothing is shown, so a field that already has a value keeps it
        // here.
        switch (actionId) {
            case "source":
                view.showConfirm(
                        ResManager.loadKDString("更改“薪资核算组”将清空“薪酬项目”，是否继续？",
                                "CostItemMapService_3",
                                "swc-pcs-business",
                                new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(actionId, name));
                break;
            default:
                break;
        }
    }

    /**
     * Acts only after a save or submit succeeds. Any other operation, a failed result, or a form
     * without a parent leaves the parent untouched.
     */
    public void updateParentView(AfterDoOperationEventArgs args, IFormView view) {
        //只有保存和提交成功时才刷新父页面
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey)
                || "submit".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            boolean success = operationResult.isSuccess();
            if (success) {
                IFormView parentView = view.getParentView();
                if (parentView == null) {
                    return;
                }
                parentView.invokeOperation("refresh");
                // After refresh is invoked on the parent, sendFormAction sends the parent's queued
                // actions with this view's response so the list shows the saved data.
                view.sendFormAction(parentView);
            }
        }
    }

    /**
     * Collects the salaryitem.id of every row into a set, so a salary item mapped by several rows
     * appears once.
     */
    private Set<Long> addExistSalaryItemId(DynamicObject[] calExistSalaryItemDys) {
        Set<Long> existSalaryItemIdList = new HashSet<>(16);
        for (int i = 0; i < calExistSalaryItemDys.length; i++) {
            DynamicObject calExistSalaryItemDy = calExistSalaryItemDys[i];
            long salaryItemId = calExistSalaryItemDy.getLong("salaryitem.id");
            existSalaryItemIdList.add(salaryItemId);
        }
        return existSalaryItemIdList;
    }

    /**
     * Returns the salary items already mapped for the org in the calculation mapping, without the
     * record whose id is passed.
     */
    public Set<Long> getCalDBExistSalaryItemIdList(long hrOrgId, long id, String billName) {
        DynamicObject[] dynamicObjects = queryExistDBSalaryItemByOrg(hrOrgId, id, billName);
        return addExistSalaryItemId(dynamicObjects);
    }

    /**
     * Returns the salary items already mapped for the org and payroll group in the group mapping,
     * without the record whose id is passed.
     */
    public Set<Long> getGroupDBExistSalaryItemIdList(long hrOrgId, long payrollGroupId, long id,
            String billName) {
        DynamicObject[] dynamicObjects = queryExistDBSalaryItemByOrgAndGroup(hrOrgId,
                payrollGroupId, id, billName);
        return addExistSalaryItemId(dynamicObjects);
    }

    /**
     * The public filter methods differ only in the base data entity passed down. The form id
     * supplied by the caller is used for the permission check, and the entity is what gets
     * filtered.
     */
    public void addSalaryItemFilter(List<QFilter> filters, String billName, IFormView view) {
        addBaseDataFilter(filters, billName, "hsbs_salaryitem", view);
    }

    public void addSalaryItemCalFilter(List<QFilter> filters, String billName, IFormView view) {
        addBaseDataCalFilter(filters, billName, "hsbs_salaryitem", view);
    }

    public void addCostItemFilter(List<QFilter> filters, String billName, IFormView view) {
        addBaseDataFilter(filters, billName, "lcs_costitem", view);
    }

    /**
     * 单据数据范围
     */
    public void addCostAdapterFilter(List<QFilter> filters, String parentBillFormId, IFormView view) {
        addBaseDataFilter(filters, parentBillFormId, "lcs_costadaption", view);
    }

    /**
     * 成本结构数据范围
     */
    public void addCostStruFilter(List<QFilter> filters, String parentBillFormId, IFormView view) {
        addBaseDataFilter(filters, parentBillFormId, "lcs_coststru", view);
    }

    /**
     * A filter is appended only when a permission result exists, it does not grant all orgs, and
     * it lists at least one org. Users with all-org permission get no extra filter.
     */
    private void addBaseDataFilter(List<QFilter> filters, String parentBillFormId,
            String billName, IFormView view) {
        //读取表单归属应用
        String appId = SWCPermissionServiceHelper
                .getCheckRightAppId(view, "1ANC8T4UC434");
        // 获取到用户有权限的核算组织
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", appId,
                parentBillFormId, "47150e89000000ac");
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            // 没有全部组织权限时按有权限的组织过滤
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            if (CollectionUtils.isNotEmpty(hasPermOrgs)) {
                // The true argument is passed through to BaseDataServiceHelper together with the
                // permitted org ids for the given entity.
                QFilter baseDataFilter = BaseDataServiceHelper
                        .getBaseDataFilter(billName, hasPermOrgs,
                                true);
                // 设置过滤条件
                if (baseDataFilter != null) {
                    filters.add(baseDataFilter);
                    LOGGER.info("CostItemMapService addBaseDataFilter baseDataFilter:{}",
                            baseDataFilter);
                }
            }
        }
    }

    /**
     * Builds up to two restrictions: a data rule on the source property of the given form for the
     * current user, and an org-based filter whose permitted orgs are checked against
     * pcs_costitemcfgperm.
     */
    private void addBaseDataCalFilter(List<QFilter> filters, String parentBillFormId, String billName, IFormView view) {
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter baseDataRuleFilter = SWCPermissionServiceHelper
                .getDataRuleForBdProp(currUserId, "1ANC8T4UC434", parentBillFormId,
                        "source", "47150e89000000ac");
        QFilter salaryItemBaseDataBuFilter = null;
        //读取表单归属应用
        String appId = SWCPermissionServiceHelper
                .getCheckRightAppId(view, "1ANC8T4UC434");
        // 获取到用户有权限的核算组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", appId,
                "pcs_costitemcfgperm", "47150e89000000ac");
        // Unlike addBaseDataFilter, the permitted org list is passed on without an emptiness
        // check.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            // 没有全部组织权限时按有权限的组织过滤
            salaryItemBaseDataBuFilter = SWCPermissionServiceHelper.getBaseDataFilter(billName,
                    hasPermOrgResult.getHasPermOrgs(), true);
        }
        if (baseDataRuleFilter != null && salaryItemBaseDataBuFilter != null) {
            // When both filters exist, and() folds the org filter into the rule filter, so a single
            // combined filter is added and a row passes only if both allow it.
            baseDataRuleFilter.and(salaryItemBaseDataBuFilter);
            filters.add(baseDataRuleFilter);
        } else {
            // When only one filter exists it is added alone, and when neither exists the list is
            // left as it was.
            if (baseDataRuleFilter != null) {
                filters.add(baseDataRuleFilter);
            }
            if (salaryItemBaseDataBuFilter != null) {
                filters.add(salaryItemBaseDataBuFilter);
            }
        }
        LOGGER.info("CostItemMapService addBaseDataCalFilter filters:{}",
                filters);
    }

}
