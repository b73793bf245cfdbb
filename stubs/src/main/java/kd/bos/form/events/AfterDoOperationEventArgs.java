/* Stand-in for the host platform's form events: an operation has run. */
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

/** The arguments after an operation: its source (a FormOperate) and its result. */
public class AfterDoOperationEventArgs {

    private final Object source;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, OperationResult operationResult) {
        this.source = source;
        this.operationResult = operationResult;
    }

    public Object getSource() {
        return source;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
