/*
 * Scheduled job that refreshes cost dimension values on six cost configuration bill forms, using
 * the audited cost adaption results as input. It returns early when there are no such results or
 * when the pcs app cache holds a non-empty updatedimvaluetypelist. It also returns early when the
 * updatedimvaluetask flag is already "1". Otherwise it sets that flag, updates each form in turn,
 * and removes the flag at the end or when an update fails.
 */
package kd.swc.pcs.business.upgrade;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * @Description 成本配置成本维度数据批量更新任务
 */

public class CostCfgDimValueUpdateTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CostCfgDimValueUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("CostCfgDimValueUpdateTask is Started!");

        // Fetched once and passed unchanged to every form update below.
        DynamicObject[] costAdaptionQueryArray = CostCfgUpdateHelper.getAuditCostAdaptionResult();
        if (costAdaptionQueryArray == null || costAdaptionQueryArray.length == 0) {
            logger.info("CostCfgDimValueUpdateTask getAuditCostAdaptionResult is empty!");
            return;
        }

        ISWCAppCache appCache = SWCAppCache.get("pcs");
        List<String> updateDimValueTypeList = appCache.get("updatedimvaluetypelist", List.class);
        if (!CollectionUtils.isEmpty(updateDimValueTypeList)) {
            logger.info("CostCfgDimValueUpdateTask is updateDimValueTypeList : {}", updateDimValueTypeList);
            return;
        }
        String updateDimValueTask = appCache.get("updatedimvaluetask", String.class);

        if ("1".equals(updateDimValueTask)) {
            logger.info("CostCfgDimValueUpdateTask is updateDimValueTask");
            return;
        }
        // The flag marks a run in progress, so a run that starts while it is set exits at the
        // check above.
        appCache.put("updatedimvaluetask", "1");
        List<String> billFormIdList = Arrays.asList("pcs_costitemcfg", "pcs_costdeptcfg", "pcs_costpostcfg", "pcs_costempcfg",
            "pcs_costsalaryfilecfg", "pcs_costsalaryitemcfg");
        CostCfgUpdateService costCfgUpdateService = new CostCfgUpdateService();
        // Forms are processed in list order. The first failure stops the loop, removes the flag so
        // that a later run can start, and is rethrown.
        for (String billFormId : billFormIdList) {
            try {
                costCfgUpdateService.updateCostCfgDimValueByType(billFormId, costAdaptionQueryArray);
            } catch (Exception exception) {
                logger.error("CostCfgDimValueUpdateTask updateCostCfgDimValueByType is Error!", exception);
                appCache.remove("updatedimvaluetask");
                throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
            }
        }
        appCache.remove("updatedimvaluetask");
        logger.info("CostCfgDimValueUpdateTask is End!");
    }
}
