/* Stand-in for the host platform's forms: where a form opens. */
package kd.bos.form;

/** Where a form is shown. */
public enum ShowType {
    MainNewTabPage
}
