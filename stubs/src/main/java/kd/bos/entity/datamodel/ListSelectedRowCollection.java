/* Stand-in for the host platform's list selection: the rows picked in a list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The rows picked in a list, in order. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
