/* Stand-in for the host platform's data model events: a field of the model changed. */
package kd.bos.entity.datamodel.events;

/** The arguments of a field change: its change set. */
public class PropertyChangedArgs {

    private final ChangeData[] changeSet;

    public PropertyChangedArgs(ChangeData... changeSet) {
        this.changeSet = changeSet;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
