/* Stand-in for the host platform's form metadata: the layout of an entry grid. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** An entry grid's layout and its column items. */
public class EntryAp {

    private final List<EntryFieldAp> items = new ArrayList<>();
    private String key;
    private int orderAndFilter;
    private LocaleString width;
    private int grow;
    private int shrink;
    private String rowHeight;

    public List<EntryFieldAp> getItems() {
        return items;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getOrderAndFilter() {
        return orderAndFilter;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public int getShrink() {
        return shrink;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public String getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(String rowHeight) {
        this.rowHeight = rowHeight;
    }
}
