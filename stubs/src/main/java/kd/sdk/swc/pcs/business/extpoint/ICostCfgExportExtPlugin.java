/* Stand-in for the extension SDK: the cost configuration export extension point. */
package kd.sdk.swc.pcs.business.extpoint;

/** Extension point of the cost configuration export; it declares no members. */
public interface ICostCfgExportExtPlugin {
}
