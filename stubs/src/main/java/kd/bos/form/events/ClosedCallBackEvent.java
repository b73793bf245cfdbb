/* Stand-in for the host platform's form events: a child form closed and handed back data. */
package kd.bos.form.events;

/** The event of a child form closing, with its action id and returned data (the source is not kept). */
public class ClosedCallBackEvent {

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
