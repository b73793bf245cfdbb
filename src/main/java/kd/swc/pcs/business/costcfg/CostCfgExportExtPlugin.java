/*
 * Declares ICostCfgExportExtPlugin without overriding anything, so only the interface's own
 * members apply.
 */
package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.pcs.business.extpoint.ICostCfgExportExtPlugin;

public class CostCfgExportExtPlugin implements ICostCfgExportExtPlugin {

}
