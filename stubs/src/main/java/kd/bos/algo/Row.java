/*
 * Stand-in for the host platform's result row of a SQL query.
 */
package kd.bos.algo;

import java.util.Locale;
import java.util.Map;

/**
 * One row, its values by column label.
 */
public class Row {

    private final Map<String, Object> values;

    /**
     * Values keyed by upper-case column label.
     */
    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * The value of a column, label case ignored; null stays null.
     */
    public Long getLong(String label) {
        Object value = values.get(label.toUpperCase(Locale.ROOT));
        return value == null ? null : ((Number) value).longValue();
    }
}
