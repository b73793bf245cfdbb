/*
 * Declares ICostCfgImportExtPlugin without overriding anything, so only the interface's own
 * members apply.
 */
package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.pcs.business.extpoint.ICostCfgImportExtPlugin;

public class CostCfgImportExtPlugin implements ICostCfgImportExtPlugin {

}
