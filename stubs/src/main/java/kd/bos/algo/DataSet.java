/*
 * Stand-in for the host platform's query result set: the rows of a SQL query, read once.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * The rows of a query, iterated once.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
        // the rows are already read; nothing to release
    }
}
