/* Stand-in for the host platform's data model events: one changed value. */
package kd.bos.entity.datamodel.events;

/** The old and new value of a changed field. */
public class ChangeData {

    private final Object oldValue;
    private final Object newValue;

    public ChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
