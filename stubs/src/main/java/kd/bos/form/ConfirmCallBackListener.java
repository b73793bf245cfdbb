/* Stand-in for the host platform's forms: the callback a confirm box answers to. */
package kd.bos.form;

/** The callback id a confirm box answers to; the listener name is not kept. */
public class ConfirmCallBackListener {

    private final String callBackId;

    public ConfirmCallBackListener(String callBackId, String name) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
