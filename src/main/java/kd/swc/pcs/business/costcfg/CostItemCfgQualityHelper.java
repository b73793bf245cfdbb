/*
 * Reads cost item configuration data from pcs_costitemcfg and pcs_costqualitydim and keeps a
 * form's tree in its page cache. selectCostItemCfgList returns the current history version of the
 * item-type quality rows under one parent, and the other lookups resolve a parent id, a root node
 * name or a quality group index. updateCache serializes the tree node list as JSON under the page
 * cache key "treeNode", so any reader of that key must parse the same JSON shape.
 */
package kd.swc.pcs.business.costcfg;

import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

public class CostItemCfgQualityHelper {

    private static final Log logger = LogFactory.getLog(CostItemCfgQualityHelper.class);

    /**
     * 
     * @param parentId 工资项目表头id
     * @return 成本项目质量体系数据
     */
    public static DynamicObject[] selectCostItemCfgList(long parentId) {

        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper("pcs_costitemcfg");

        // Only rows whose sourcetype is the cost item type are returned, and addHisCurrFilter
        // limits them to the current history version so superseded versions do not appear twice.
        QFilter qFilter = new QFilter("parentid", "=", parentId);
        qFilter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_ITEM));
        BaseDataHisHelper.addHisCurrFilter(qFilter);

        return costCfgHelper.query("id,source.id,qualityname,qualitydim,groupvalue", new QFilter[] {qFilter},
            "qualityname asc");
    }

    /**
     * 获取质量指标的组别值
     * 
     * @param qualityId
     */
    public static int getQualityGroupIndex(long qualityId) {
        QFilter filter = new QFilter("id", "=", qualityId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costqualitydim");
        DynamicObject dynamicObject = helper.queryOne("id,index", new QFilter[] {filter});
        // A quality dimension that no longer exists falls back to group 1 instead of failing, so
        // callers always get a usable index.
        return dynamicObject == null ? 1 : dynamicObject.getInt("index");
    }

    public static long getParentId(long pkId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costitemcfg");
        DynamicObject dynamicObject = helper.queryOne(pkId);
        return dynamicObject.getLong("parentId");
    }

    /**
     * A null or empty list writes nothing, which leaves any "treeNode" value already in the cache
     * unchanged. A serialization failure is logged and rethrown as a KDBizException carrying a
     * localized generic system-error message.
     */
    public static void updateCache(List<TreeNode> treeNodeList, IFormView view) {
        try {
            if (!SWCListUtils.isEmpty(treeNodeList)) {

                String treeNodeStr = SWCJSONUtils.toString(treeNodeList);
                SWCPageCache swcPageCache = new SWCPageCache(view);
                swcPageCache.put("treeNode", treeNodeStr);
            }

        } catch (IOException exception) {
            logger.error(exception.getMessage());
            String message = ResManager.loadKDString("系统异常，请联系管理员。", "CostItemCfgQualityHelper_1", "swc-pcs-business",
                new Object[0]);
            throw new KDBizException(exception, new ErrorCode("", message));
        }
    }

    public static String getTootNodeName(long parentId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costitemcfg");
        DynamicObject dynamicObject = helper.queryOne("id,name", parentId);
        if (dynamicObject != null) {
            return dynamicObject.getString("name");
        } else {
            // An id with no record gives an empty name rather than null, so callers can show the
            // result directly.
            return "";
        }
    }
}
