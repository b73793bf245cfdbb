/* Stand-in for the host platform's Excel import: reads the first sheet of a workbook through POI. */
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Reads a workbook's first sheet into a {@link SheetHandler}. */
public class ExcelReader {

    /** Gives the handler the number of rows present, then each present row in order; blank cells are left out. */
    public void read(InputStream in, SheetHandler handler) throws IOException {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            handler.setRowCount(sheet.getPhysicalNumberOfRows());
            for (Row row : sheet) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell, evaluator);
                    if (!text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
            }
        }
    }
}
