/* Stand-in for the host platform's Excel import: receives the rows of a sheet. */
package kd.bos.impt;

import java.util.Map;

/** Receives the row count of a sheet, then each row in order. */
public abstract class SheetHandler {

    public abstract void handleRow(SheetHandler.ParsedRow row);

    /**
     * Told the number of rows before the first row; nothing to do by default.
     */
    public void setRowCount(int rowCount) {
        // a handler that needs the count overrides this
    }

    /** One row: its 0-based number and its non-blank cells by column index. */
    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
