package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.hscs.business.extpoint.ICostSetUpDeptCfgExtPlugin;

/**
 * description: 发放成本配置扩展
 *
 */
public class CostSetUpDeptCfgExtPlugin implements ICostSetUpDeptCfgExtPlugin {

}
