/* Tests allocation bill export batches turned into header and entry row maps. */
package kd.swc.pcs.business.costthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.swc.pcs.business.TestStore;

/**
 * Every test reseeds the store from the export fixture, then checks the maps the export thread
 * returns for each bill.
 */
class CostAllotBillExportThreadTest {

    @BeforeEach
    void seed() {
        TestStore.seed("allot-bill-export.json");
    }

    /**
     * Runs the thread's call() on the test thread with the current request context; the result
     * holds one row list per bill, and each list starts with the header map followed by the entry
     * maps.
     */
    private static List<List<Map<String, Object>>> export(List<Long> ids, int page, int size, Map<Long, Long> adapterStru) {
        return new CostAllotBillExportThread(page, RequestContext.get(), ids, size, adapterStru).call();
    }

    @Test
    void billBecomesHeaderAndEntryRows() {
        List<List<Map<String, Object>>> bills = export(Collections.singletonList(711L), 0, 10, Collections.singletonMap(31L, 21L));
        assertEquals(1, bills.size());
        List<Map<String, Object>> rows = bills.get(0);
        // One header row plus two entry rows for bill 711.
        assertEquals(3, rows.size());
        Map<String, Object> head = rows.get(0);
        // BigDecimal.equals compares scale as well as value, so the amount must come back as
        // exactly 1234.57: 1234.570 or a double would fail.
        assertEquals(Arrays.asList("AB01", "Payroll cost", "Yuan", 2, "Test user", "Head office", new BigDecimal("1234.57")),
                Arrays.asList(head.get("billno"), head.get("costadapter"), head.get("calcurrency"), head.get("personcount"),
                        head.get("creator"), head.get("org"), head.get("amountsum")));
        Map<String, Object> entry = rows.get(1);
        assertEquals(Arrays.asList(1, "Wages", "Sales", "P01", "Night shift"), Arrays.asList(entry.get("rowSeq"),
                entry.get("costitem"), entry.get("segment1"), entry.get("segment2"), entry.get("segment3")));
        entry = rows.get(2);
        // A dimension the entry leaves blank is still present in the map, as an empty string.
        assertEquals(Arrays.asList(2, "Bonus", "Research", "P02", ""), Arrays.asList(entry.get("rowSeq"),
                entry.get("costitem"), entry.get("segment1"), entry.get("segment2"), entry.get("segment3")));
    }

    @Test
    void pagesNewestFirstWithOffsetAndAdapterPrecision() {
        Map<Long, Long> adapterStru = new HashMap<>();
        adapterStru.put(31L, 21L);
        adapterStru.put(32L, 21L);
        // An empty id list exports every bill; with page 0 and size 10, AB01 comes first.
        assertEquals("AB01", export(Collections.emptyList(), 0, 10, adapterStru).get(0).get(0).get("billno"));
        // With page 1 and size 1, one bill is skipped, so the single bill returned is AB02.
        List<Map<String, Object>> rows = export(Collections.emptyList(), 1, 1, adapterStru).get(0);
        // new BigDecimal("11") has scale 0, so an amount carrying two decimals, such as 11.00,
        // would not be equal; this pins the precision the test name ties to the bill's adapter.
        assertEquals(Arrays.asList("AB02", new BigDecimal("11")), Arrays.asList(rows.get(0).get("billno"), rows.get(0).get("amountsum")));
        assertEquals(Arrays.asList(2, "Research"), Arrays.asList(rows.get(1).get("rowSeq"), rows.get(1).get("segment1")));
    }

    @Test
    void pageWithBillsOfTwoStructuresReadsEachBillsOwnDimensions() {
        Map<Long, Long> adapterStru = new HashMap<>();
        adapterStru.put(31L, 21L);
        // The two adapters map to different structures, so the two bills on one page need
        // different dimension columns.
        adapterStru.put(33L, 22L);
        List<List<Map<String, Object>>> bills = export(Arrays.asList(711L, 713L), 0, 10, adapterStru);
        Map<String, Object> entry = bills.get(0).get(1);
        assertEquals(Arrays.asList("Sales", "P01", "Night shift"),
                Arrays.asList(entry.get("segment1"), entry.get("segment2"), entry.get("segment3")));
        entry = bills.get(1).get(1);
        assertEquals(Arrays.asList("AB03", 3, "Sales", "Tokyo-7"), Arrays.asList(bills.get(1).get(0).get("billno"),
                entry.get("rowSeq"), entry.get("segment1"), entry.get("segment2")));
    }

    @Test
    void adapterWithoutStructureGivesNoDimensionColumns() {
        Map<String, Object> entry = export(Collections.singletonList(712L), 0, 10, Collections.singletonMap(31L, 21L)).get(0).get(1);
        assertEquals(1, entry.get("rowSeq"));
        // When the adapter has no structure, the segment keys are absent, not null or empty.
        assertFalse(entry.containsKey("segment1"));
    }
}
