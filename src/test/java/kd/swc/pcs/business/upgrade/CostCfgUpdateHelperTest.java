/* Tests employee cost configuration pointed at the current primary position relation. */
package kd.swc.pcs.business.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.TestStore;

/**
 * Each test reseeds the employee fixture; JUnit also builds a new service for each test.
 */
class CostCfgUpdateHelperTest {

    private final CostCfgUpdateService service = new CostCfgUpdateService();

    @BeforeEach
    void seed() {
        TestStore.seed("cost-cfg-update-emp.json");
    }

    private static long relOf(long cfgId) {
        // The ".id" path returns the stored reference id without loading the relation record.
        return new SWCDataServiceHelper("pcs_costempcfg").queryOne(cfgId).getLong("empposorgrel.id");
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Returns the ids of the relation records that match the filter, as a set.
     */
    private static Set<Long> relations(QFilter filter) {
        return Arrays.stream(new SWCDataServiceHelper("hsbs_empposorgrel").query("id", new QFilter[] {filter}))
                .map(rel -> rel.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void pointsConfigAtCurrentPrimaryRelationSkippingConflicts() {
        // Config 93 starts on relation 700, as the next test shows, and is moved to 701.
        assertEquals(Boolean.TRUE, CostCfgUpdateHelper.updateCostEmpCfgValueByEmployee(Arrays.asList(301L, 302L)).get("success"));
        assertEquals(701L, relOf(93));
        assertEquals(702L, relOf(94));
    }

    @Test
    void emptyEmployeeListChangesNothing() {
        CostCfgUpdateHelper.updateCostEmpCfgValueByEmployee(Collections.<Long>emptyList());
        // An empty list leaves config 93 on relation 700.
        assertEquals(700L, relOf(93));
    }

    @Test
    void getCostEmpCfgCountByEmployees() {
        assertEquals(1, CostCfgUpdateHelper.getCostEmpCfgCount(Collections.singletonList(301L)));
        // An empty list counts every config rather than none, which gives 2.
        assertEquals(2, CostCfgUpdateHelper.getCostEmpCfgCount(Collections.<Long>emptyList()));
    }

    @Test
    void conflictSetHoldsEmployeesWithSeveralActivePrimaryRelations() {
        assertEquals(ids(302L), service.getEmpRelConflictSet(Arrays.asList(301L, 302L)));
        assertEquals(ids(), service.getEmpRelConflictSet(Collections.singletonList(301L)));
        // Only employee 302 has more than one active primary relation; a null list checks all
        // employees.
        assertEquals(ids(302L), service.getEmpRelConflictSet(null));
    }

    @Test
    void relationFilterByDateAndEmployees() throws Exception {
        // With no date and no employees, the filter matches relations 701 to 703 but not 700.
        assertEquals(ids(701L, 702L, 703L), relations(service.getEmpPosOrgRelFilterForDate(null, null)));
        assertEquals(ids(702L, 703L), relations(service.getEmpPosOrgRelFilterForDate(null, Collections.singletonList(302L))));
        // Adding a date narrows the match to 701; the parse can throw ParseException, hence throws
        // Exception.
        assertEquals(ids(701L), relations(service.getEmpPosOrgRelFilterForDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01"), null)));
    }
}
