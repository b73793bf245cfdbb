/* Stand-in for the host platform's forms: the buttons of a message box. */
package kd.bos.form;

/** Buttons a confirm box shows. */
public enum MessageBoxOptions {
    OKCancel
}
