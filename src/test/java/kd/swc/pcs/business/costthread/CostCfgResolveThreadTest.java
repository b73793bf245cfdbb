/* Tests the import's resolve thread: an uploaded .xlsx read into header rows and the data queue. */
package kd.swc.pcs.business.costthread;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.swc.pcs.business.TestStore;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;

/**
 * Each test writes a fresh workbook to a temporary directory and imports it by bare file name.
 */
class CostCfgResolveThreadTest {

    @TempDir
    Path dir;

    /**
     * Holds the previous attachment directory so tearDown can put it back.
     */
    private String oldDir;

    @BeforeEach
    void setUp() throws Exception {
        oldDir = System.getProperty("standin.attachment.dir");
        // The tests rely on the bare name "cfg.xlsx" being resolved under this directory.
        System.setProperty("standin.attachment.dir", dir.toString());
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(dir.resolve("cfg.xlsx").toFile())) {
            Sheet sheet = book.createSheet();
            // The rows are a title, the column headings and two data rows; the last data row's
            // second cell is an empty string.
            String[][] rows = {{"Cost item configuration"}, {"Org", "Item", "Department"}, {"ORG01", "SI01", "Sales"}, {"ORG02", "", "Research"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
    }

    @AfterEach
    void tearDown() {
        // Clears the property when it was unset before, so the temporary directory does not leak
        // into later tests.
        if (oldDir == null) {
            System.clearProperty("standin.attachment.dir");
        } else {
            System.setProperty("standin.attachment.dir", oldDir);
        }
    }

    /**
     * Calls call() synchronously; the results are read back from the config, which holds the
     * header rows, the data queue and the begin and end flags.
     */
    private static CostCfgImportConfig resolve(String file, int headHeight) {
        CostCfgImportConfig conf = new CostCfgImportConfig(new CostCfgImportParamEntity(file), headHeight);
        new CostCfgResolveThread(new RequestContext(TestStore.USER_ID), conf).call();
        return conf;
    }

    @Test
    void readsHeaderAndDataRows() {
        // With a head height of 2, only the column-heading row is kept as a header, keyed by
        // column index.
        CostCfgImportConfig conf = resolve("cfg.xlsx", 2);
        assertEquals(1, conf.getDataHead().size());
        assertEquals("Department", conf.getDataHead().get(0).get(2));
        // Both data rows are queued in sheet order, and poll() takes them off the queue.
        assertEquals(2, conf.getDataQueues().size());
        assertEquals("SI01", conf.getDataQueues().poll().get(1));
        Map<Integer, String> last = conf.getDataQueues().poll();
        assertEquals("ORG02", last.get(0));
        // An empty cell gives no entry for its column, rather than an empty string.
        assertFalse(last.containsKey(1));
        assertTrue(conf.isResolveBegin());
        assertTrue(conf.isResolveEnd());
    }

    @Test
    void headHeightOneKeepsTitleRowAsHeader() {
        // With a head height of 1, the title row and the heading row both come back as headers,
        // and the queue still holds two rows.
        CostCfgImportConfig conf = resolve("cfg.xlsx", 1);
        assertEquals(2, conf.getDataHead().size());
        assertEquals("Cost item configuration", conf.getDataHead().get(0).get(0));
        assertEquals(2, conf.getDataQueues().size());
    }

    @Test
    void missingFileThrowsWithoutEndFlag() {
        CostCfgImportConfig conf = new CostCfgImportConfig(new CostCfgImportParamEntity("missing.xlsx"), 2);
        // For a missing file, call() throws, the begin flag is already set, the end flag is not,
        // and no header row is stored.
        assertThrows(RuntimeException.class, () -> new CostCfgResolveThread(new RequestContext(TestStore.USER_ID), conf).call());
        assertTrue(conf.isResolveBegin());
        assertFalse(conf.isResolveEnd());
        assertTrue(conf.getDataHead().isEmpty());
    }
}
