/* Tests cost setup result export for a calculation task (helper and thread). */
package kd.swc.pcs.business.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.swc.pcs.business.TestStore;
import kd.swc.pcs.business.costthread.CostSetUpExportThread;

/**
 * Each export runs CostSetUpExportThread directly for task 451 and structure 21, with the dynamic
 * columns taken from the helper.
 */
class CostSetUpExportHelperTest {

    @BeforeEach
    void seed() {
        TestStore.seed("cost-setup-export.json");
    }

    /**
     * Rows come back as maps from column key to value, so fixed and segment columns can be read by
     * key.
     */
    private static List<Map<String, Object>> export(List<Long> ids, int page, int size, List<QFilter> filters) {
        return new CostSetUpExportThread(page, RequestContext.get(), ids, 451L, size, 21L,
                CostSetUpExportHelper.getDynamicColumnMap(21L), filters).call();
    }

    @Test
    void exportsOneNumberedRowPerEntry() {
        // One row is exported per entry, and a result without entries still gives one row, which
        // makes three rows here.
        List<Map<String, Object>> rows = export(Collections.emptyList(), 0, 10, null);
        assertEquals(3, rows.size());
        Map<String, Object> first = rows.get(0);
        // Percentage keeps a scale of six decimal places, and the enabled and detail flags are
        // exported as display text, not as codes.
        assertEquals(Arrays.asList(1, "Ann", "E001", "SF01", "有效", "Base pay", "Wages", new BigDecimal("60.000000"), "是"),
                Arrays.asList(first.get("rowSeq"), first.get("personName"), first.get("personNum"), first.get("salaryFileNum"),
                        first.get("enable"), first.get("salaryItemName"), first.get("costitemName"), first.get("percentage"),
                        first.get("isRevealDetail")));
        assertEquals(Arrays.asList("Sales", "P01", "Night shift"),
                Arrays.asList(first.get("segment1"), first.get("segment2"), first.get("segment3")));
        // A segment that has no value is exported as an empty string, never as null.
        assertEquals(Arrays.asList(2, "Research", "P02", ""),
                Arrays.asList(rows.get(1).get("rowSeq"), rows.get(1).get("segment1"), rows.get(1).get("segment2"),
                        rows.get(1).get("segment3")));
        // The entryless result keeps its person and status columns, while percentage and every
        // segment column are blank.
        Map<String, Object> entryless = rows.get(2);
        assertEquals(Arrays.asList(3, "Bob", "无效", "", "", "", ""), Arrays.asList(entryless.get("rowSeq"),
                entryless.get("personName"), entryless.get("enable"), entryless.get("percentage"),
                entryless.get("segment1"), entryless.get("segment2"), entryless.get("segment3")));
    }

    @Test
    void selectedIdsCachedFiltersAndPages() {
        // A selected id ignores page 3 and size 1, and its row is numbered from 1.
        List<Map<String, Object>> selected = export(Collections.singletonList(702L), 3, 1, null);
        assertEquals(1, selected.size());
        assertEquals(1, selected.get(0).get("rowSeq"));
        // Row numbers continue across pages: page 1 of size 1 starts at 1 * 1 + 1 = 2, which is
        // the SF02 row.
        List<Map<String, Object>> secondPage = export(Collections.emptyList(), 1, 1, null);
        assertEquals(Arrays.asList(2, "SF02"), Arrays.asList(secondPage.get(0).get("rowSeq"), secondPage.get(0).get("salaryFileNum")));
        // Filtering on enable "1" keeps two of the three rows.
        List<QFilter> onlyValid = Collections.singletonList(new QFilter("enable", "=", "1"));
        assertEquals(2, export(Collections.emptyList(), 0, 10, onlyValid).size());
    }

    @Test
    void taskInfoColumnsAndCount() {
        assertEquals("November payroll", CostSetUpExportHelper.getTaskInfo(451L).getString("name"));
        Map<String, String> columns = CostSetUpExportHelper.getDynamicColumnMap(21L);
        // Column keys follow the structure's dimension order and the values are the dimension
        // names used as titles.
        assertEquals(Arrays.asList("segment1", "segment2", "segment3"), Arrays.asList(columns.keySet().toArray()));
        assertEquals(Arrays.asList("Department", "Project", "Remark"), Arrays.asList(columns.values().toArray()));
        // An unknown structure gives an empty map, so only fixed columns would be exported.
        assertTrue(CostSetUpExportHelper.getDynamicColumnMap(999L).isEmpty());
        // The count for task 451 is 2 with no filters and 1 when only enable "0" is kept.
        assertEquals(2, CostSetUpExportHelper.queryAllCostSetUpListByCalTaskId(451L, null));
        assertEquals(1, CostSetUpExportHelper.queryAllCostSetUpListByCalTaskId(451L,
                Collections.singletonList(new QFilter("enable", "=", "0"))));
    }
}
