/*
 * Stand-in for the host platform's operation result: the saved primary keys and the messages of
 * the records that failed.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one operation call; successful when no message was added.
 */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /**
     * Records that the record with that key failed.
     */
    public void addErrorInfo(Object pkValue, String message) {
        errors.add(new IOperateInfo() {
            @Override
            public Object getPkValue() {
                return pkValue;
            }

            @Override
            public String getMessage() {
                return message;
            }
        });
    }
}
