/* Stand-in for the extension SDK: the cost configuration import extension point. */
package kd.sdk.swc.pcs.business.extpoint;

/** Extension point of the cost configuration import; it declares no members. */
public interface ICostCfgImportExtPlugin {
}
