/* Stand-in for the host platform's form operations: an operation named by its key. */
package kd.bos.form.operate;

/** A form operation, such as "save" or "submit". */
public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
