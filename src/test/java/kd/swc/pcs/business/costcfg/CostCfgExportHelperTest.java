/* Tests the cost configuration export helper and thread, and the extension plugins. */
package kd.swc.pcs.business.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hscs.business.extpoint.ICostSetUpDeptCfgExtPlugin;
import kd.sdk.swc.pcs.business.extpoint.ICostCfgExportExtPlugin;
import kd.sdk.swc.pcs.business.extpoint.ICostCfgImportExtPlugin;
import kd.swc.pcs.business.TestStore;
import kd.swc.pcs.business.costthread.CostCfgExportThread;

/**
 * The export thread is run directly through call(), so paging, selected ids and filters can be
 * checked without a background task.
 */
class CostCfgExportHelperTest {

    @BeforeEach
    void seed() {
        TestStore.seed("cost-cfg-export.json");
    }

    /**
     * Turns the thread's result, grouped by cost adapter id, into lists of row numbers so the
     * assertions can compare plain strings.
     */
    private static Map<Long, List<String>> export(List<Long> ids, int page, int size, QFilter... filters) {
        List<QFilter> list = new ArrayList<>(Arrays.asList(filters));
        Map<Long, List<DynamicObject>> rows = new CostCfgExportThread(page, RequestContext.get(), ids, size,
                "pcs_costdeptcfg", list).call();
        return rows.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().stream().map(d -> d.getString("number")).collect(Collectors.toList())));
    }

    @Test
    void exportThreadGroupsRowsByAdapter() {
        // With only a source type filter, adapter 31 gets C01 then C03 and adapter 32 gets C02,
        // and no other adapter key appears in the result.
        Map<Long, List<String>> rows = export(Collections.emptyList(), 0, 10, new QFilter("sourcetype.id", "=", 1010L));
        assertEquals(Arrays.asList("C01", "C03"), rows.get(31L));
        assertEquals(Collections.singletonList("C02"), rows.get(32L));
        assertEquals(2, rows.size());
    }

    @Test
    void bsedEqualityBecomesValidityCheck() {
        // A null filter is passed along with the others and must be tolerated; the equality on
        // bsed is not matched literally but treated as a check that the configuration is valid on
        // that day, which leaves C03 under adapter 31 and C02 under 32.
        Map<Long, List<String>> rows = export(Collections.emptyList(), 0, 10, null,
                new QFilter("bsed", "=", "2026-08-01"), new QFilter("sourcetype.id", "=", 1010L));
        assertEquals(Collections.singletonList("C03"), rows.get(31L));
        assertEquals(Collections.singletonList("C02"), rows.get(32L));
    }

    @Test
    void selectedIdsIgnorePagingAndPagesSliceByNumber() {
        // Selected id 804 is still exported at page 5 with size 1, so a selection bypasses paging;
        // with no selection, page 1 of size 1 skips C01 and yields C02 under adapter 32.
        assertEquals(Collections.singletonList("C04"), export(Collections.singletonList(804L), 5, 1).get(31L));
        assertEquals(Collections.singletonList("C02"), export(Collections.emptyList(), 1, 1).get(32L));
    }

    @Test
    void columnOrderFollowsFormAndShownDimensions() {
        // Department configs show the cost config type column before proportion, followed by the
        // segments in structure order.
        assertEquals(Arrays.asList("orgNumber", "costCfgNumber", "costCfgName", "bsed", "costCfgType", "proportion",
                "segment1", "segment2"), new ArrayList<>(CostCfgExportHelper.getExportColumnMap("pcs_costdeptcfg", 31L).keySet()));
        // Employee configs have no type column and show segment1 and segment3 only, so only the
        // dimensions shown for adapter 31 become columns; each map value is the column title.
        Map<String, String> emp = CostCfgExportHelper.getExportColumnMap("pcs_costempcfg", 31L);
        assertEquals(Arrays.asList("orgNumber", "costCfgNumber", "costCfgName", "bsed", "proportion", "segment1",
                "segment3"), new ArrayList<>(emp.keySet()));
        assertEquals("Remark", emp.get("segment3"));
        // Adapter 0 has no structure, so only the five fixed columns remain.
        assertEquals(5, CostCfgExportHelper.getExportColumnMap("pcs_costempcfg", 0L).size());
    }

    @Test
    void countsSegmentsStructureAndPositionRelations() {
        // Source type 1010 counts three configurations; adding the adapter 31 filter narrows this
        // to two.
        assertEquals(3, CostCfgExportHelper.getExportTotalSize("pcs_costdeptcfg", 1010L, null));
        assertEquals(2, CostCfgExportHelper.getExportTotalSize("pcs_costdeptcfg", 1010L,
                Collections.singletonList(new QFilter("costadapter.id", "=", 31L))));
        // The unknown id 999 is left out of the map instead of being mapped to null, and segment
        // values are stored as id, then "||", then name.
        Map<Long, DynamicObject> segments = CostCfgExportHelper.getCostSegmentMap(Arrays.asList(901L, 999L));
        assertEquals(Collections.singleton(901L), segments.keySet());
        assertEquals("501||Sales", segments.get(901L).getString("segment1"));
        // An adapter without a structure yields 0 rather than null.
        assertEquals(21L, CostCfgExportHelper.queryCostStruByAdapter(31L));
        assertEquals(0L, CostCfgExportHelper.queryCostStruByAdapter(999L));
        List<Long> employees = Arrays.asList(301L, 302L);
        // Of employees 301 and 302, only 301 has a position org relation under org 1030, mapped to
        // 1001; under org 1010 the map is empty.
        assertEquals(Collections.singletonMap(301L, 1001L), CostCfgExportHelper.getEmpAndPosOrgRelMap(employees, 1030L));
        assertTrue(CostCfgExportHelper.getEmpAndPosOrgRelMap(employees, 1010L).isEmpty());
    }

    @Test
    void pluginsAreTheirExtensionPoints() {
        // Each plugin class must implement its matching extension point interface.
        assertInstanceOf(ICostCfgExportExtPlugin.class, new CostCfgExportExtPlugin());
        assertInstanceOf(ICostCfgImportExtPlugin.class, new CostCfgImportExtPlugin());
        assertInstanceOf(ICostSetUpDeptCfgExtPlugin.class, new CostSetUpDeptCfgExtPlugin());
    }
}
