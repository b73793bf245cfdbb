/* Stand-in for the host platform's forms: names the callback a confirm box answers to. */
package kd.bos.form;

/** The callback id and listener name a confirm box answers to. */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final String name;

    public ConfirmCallBackListener(String callBackId, String name) {
        this.callBackId = callBackId;
        this.name = name;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getName() {
        return name;
    }
}
