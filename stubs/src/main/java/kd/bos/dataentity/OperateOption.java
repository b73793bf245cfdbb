/*
 * Stand-in for the host platform's operation options: named variables passed to an operation.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Variables of one operation call.
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
