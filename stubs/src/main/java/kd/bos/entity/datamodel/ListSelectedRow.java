/* Stand-in for the host platform's list selection: one selected row. */
package kd.bos.entity.datamodel;

/** A row picked in a list, known by its primary key. */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
