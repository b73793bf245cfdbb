/* Stand-in for the extension SDK: the department cost setup configuration extension point. */
package kd.sdk.swc.hscs.business.extpoint;

/** Extension point of the department cost setup configuration; it declares no members. */
public interface ICostSetUpDeptCfgExtPlugin {
}
