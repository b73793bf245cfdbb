/*
 * Tests the allocation bill build from its two starts and the split-rule, structure and detail
 * lookups with the filter rules it rests on.
 */
package kd.swc.pcs.business.costallot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.pcs.business.TestStore;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import standin.Permissions;

class CostBuildAllotBillTest {

    @BeforeEach
    void seed() {
        TestStore.seed("allotbill.json");
    }

    @Test
    void buildAllotBillMakesOneBillPerSplitKeyAndLinksTheDetails() {
        // Adapter 31 with split rule 41, task mode "0" and org 100.
        Map<String, Object> result = new CostBuildAllotBillService().buildAllotBill(formFilter(31L, 41L));

        // totalCount counts the matched details (71, 72, 73), not the bills.
        assertEquals(3, result.get("totalCount"));
        List<DynamicObject> bills = savedBills(result);
        assertEquals(2, bills.size());
        // savedBills orders by billno, and the Sales bill sorts first.
        DynamicObject sales = bills.get(0);
        assertEquals("Department", sales.getString("splitcondition"));
        assertEquals("Sales", sales.getString("splitconditionvalue"));
        assertEquals(100L, sales.getLong("accountorg.id"));
        assertEquals(1L, sales.getLong("assucurrency.id"));
        // 1700 = 1500 + 200, from one entry each for cost items 51 and 52, compared in stored
        // entry order.
        assertAmounts(sales, "1700", "51:1500", "52:200");
        assertEquals("Research", bills.get(1).getString("splitconditionvalue"));
        assertAmounts(bills.get(1), "800", "51:800");
        // Details 71 and 72 must link to the Sales bill and 73 to the Research bill. Each must
        // carry status "B" and that bill's id and billno.
        for (long detailId : new long[] {71, 72, 73}) {
            DynamicObject detail = detail(detailId);
            DynamicObject bill = detailId == 73 ? bills.get(1) : sales;
            assertEquals("B", detail.getString("allotbillstatus"));
            assertEquals(bill.getLong("id"), detail.getLong("allotbill.id"));
            assertEquals(bill.getString("billno"), detail.getString("allotbillno"));
        }
    }

    @Test
    void buildAllotBillNewWithoutRuleMakesOneSharedBillFromTheChosenDetails() {
        // buildAllotBillNew reads "costadaption" and "org", not buildAllotBill's "costadaptionid"
        // and "hrorg". It takes the detail ids as a separate argument.
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("costadaption", 31L);
        filterMap.put("org", 100L);
        Map<String, Object> result = new CostBuildAllotBillService().buildAllotBillNew(filterMap, Arrays.asList(71L, 73L));

        List<DynamicObject> bills = savedBills(result);
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // With no rule, details 71 and 73 go into one bill: 1000 + 800 + 200 = 2000. The two
        // entries for item 51 are kept apart, not merged.
        assertAmounts(bill, "2000", "51:1000", "51:800", "52:200");
        // With no rule giving a date source, the posting date equals the creation time.
        assertEquals(bill.getDate("createtime"), bill.getDate("postingdate"));
        assertEquals(100L, bill.getLong("accountorg.id"));
        // Detail 72 was not chosen, so it stays unlinked with status "A".
        assertEquals("A", detail(72L).getString("allotbillstatus"));
    }

    @Test
    void postingDateSourceSplitsByDateAndEndsTheSplitValueWithIt() {
        // Rule 44 with an explicit id list limits the build to details 71 and 76.
        Map<String, Object> filterMap = formFilter(31L, 44L);
        filterMap.put("allotDetailIdList", Arrays.asList(71L, 76L));
        List<DynamicObject> bills = savedBills(new CostBuildAllotBillService().buildAllotBill(filterMap));

        assertEquals(2, bills.size());
        // Condition and value join their parts with ".". The pay date is the last part, so two
        // different dates give two bills even though department and project match.
        assertEquals("Department.Project.预计支付日期", bills.get(0).getString("splitcondition"));
        assertEquals("Sales.P01.2026-12-05", bills.get(0).getString("splitconditionvalue"));
        assertEquals("Sales.P01.2026-12-20", bills.get(1).getString("splitconditionvalue"));
        // The bill's posting date is the date taken from its split value.
        assertEquals("2026-12-20", SWCDateTimeUtils.format(bills.get(1).getDate("postingdate"), "yyyy-MM-dd"));
    }

    @Test
    void noDetailsGiveAMessageAndARefusedBillLeavesItsDetailsUnlinked() {
        // With adapter 99 nothing matches. The result has totalCount 0 and an errorMsg key.
        Map<String, Object> none = new CostBuildAllotBillService().buildAllotBill(formFilter(99L, null));
        assertEquals(0, none.get("totalCount"));
        assertTrue(none.containsKey("errorMsg"));

        // For adapter 32 no bill is saved. The id list is empty, and detail 75 keeps status "A"
        // and allotbill id 0.
        Map<String, Object> refused = new CostBuildAllotBillService().buildAllotBill(formFilter(32L, null));
        assertEquals(Collections.emptyList(), refused.get("allotbillids"));
        assertEquals(0, new SWCDataServiceHelper("pcs_allotbill").count(null));
        assertEquals("A", detail(75L).getString("allotbillstatus"));
        assertEquals(0L, detail(75L).getLong("allotbill.id"));
    }

    @Test
    void getQFilterModesAndPermissionRule() {
        // Mode "0" ignores dates. Mode "1" needs both dates. In mode "2" an end date alone leaves
        // 1 detail and a start date alone leaves 3. In mode "3" an empty task list counts as no
        // task filter.
        assertEquals(3, count("0", null, null, null));
        assertEquals(2, count("1", date("2026-11-01"), date("2026-11-30"), null));
        assertEquals(1, count("2", null, date("2026-11-30"), null));
        assertEquals(3, count("2", date("2026-11-01"), null, null));
        assertEquals(2, count("3", null, null, Collections.singletonList(451L)));
        assertEquals(3, count("3", null, null, Collections.emptyList()));

        Map<String, Object> byIds = filter("0", null, null, null);
        // Detail 75 is not on the mode "0" page, yet it is counted here. So the id list is not
        // narrowed by the adapter or mode conditions.
        byIds.put("allotDetailIdList", Arrays.asList(73L, 75L));
        assertEquals(2, CostBuildAllotBillHelper.getCostAllotDetailSize(byIds));

        Map<String, Object> checked = filter("0", null, null, null);
        // With "checkperm" set to "1", the user's data rule on pcs_allotdetail applies. The rule
        // caltask.id = 452 leaves 1 detail, and deny leaves none.
        checked.put("checkperm", "1");
        Permissions.setDataRule(TestStore.USER_ID, "pcs_allotdetail", "[{\"fieldName\":\"caltask.id\",\"compareType\":\"=\",\"value\":452}]");
        assertEquals(1, CostBuildAllotBillHelper.getCostAllotDetailSize(checked));
        Permissions.deny(TestStore.USER_ID, "pcs_allotdetail");
        assertEquals(0, CostBuildAllotBillHelper.getCostAllotDetailSize(checked));
    }

    @Test
    void splitRuleStructureAndDetailLookups() {
        CostSplitHelper splitHelper = new CostSplitHelper();
        // Adapter 31 appears twice, so the list is not deduplicated.
        assertEquals(Arrays.asList(31L, 32L, 31L), splitHelper.getExistCostAdapterList());
        // Adapter 32 alone has no rule, yet the pair [31, 32] returns two rules.
        assertNull(CostSplitHelper.getSplitBillRuleByAdaptionId(32L));
        assertEquals(41L, CostSplitHelper.getSplitBillRuleByAdaptionId(31L).getLong("id"));
        DynamicObject[] rules = CostSplitHelper.getSplitBillRuleByAdaptionIdList(Arrays.asList(31L, 32L));
        assertEquals(2, rules.length);
        assertEquals(Arrays.asList(11L, 12L), CostBuildAllotBillHelper.getSplitDimensionIds(rules[1]));
        // Structure 21 gives dimensions 11, 12 and 13 in entry order. Id 0 gives an empty list.
        assertEquals(Arrays.asList(11L, 12L, 13L), splitHelper.getCostDimensionByCostStruId(21L));
        assertTrue(splitHelper.getCostDimensionByCostStruId(0L).isEmpty());

        Map<Long, DynamicObject> storageByDimension = CostBuildAllotBillHelper.queryDimensionIdRefStoragesetMap(21L);
        assertEquals("2", storageByDimension.get(12L).getString("storageset.number"));
        // Both a zero id and an unknown structure id give an empty map.
        assertTrue(CostBuildAllotBillHelper.queryDimensionIdRefStoragesetMap(0L).isEmpty());
        assertTrue(CostBuildAllotBillHelper.queryDimensionIdRefStoragesetMap(99L).isEmpty());

        // Page 0 of mode "0" returns 71, 72 and 73.
        DynamicObject[] page = CostBuildAllotBillHelper.getCostAllotDetailArr(filter("0", null, null, null), 0);
        assertEquals(Arrays.asList(71L, 72L, 73L), ids(page));
        // The ids are asked for as 76, 75, 73 but come back ascending.
        assertEquals(Arrays.asList(73L, 75L, 76L), ids(CostBuildAllotBillHelper.getCostAllotDetailArrByIds(Arrays.asList(76L, 75L, 73L))));
    }

    /**
     * Builds the keys buildAllotBill reads. A null rule id is stored as a null value.
     */
    private static Map<String, Object> formFilter(Long costAdapterId, Long splitBillRuleId) {
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("costadaptionid", costAdapterId);
        filterMap.put("splitbillruleid", splitBillRuleId);
        filterMap.put("caltaskaccord", "0");
        filterMap.put("hrorg", 100L);
        return filterMap;
    }

    /**
     * Builds the lookup keys read by CostBuildAllotBillHelper, always for adapter 31. Null dates
     * and task lists are stored as null entries.
     */
    private static Map<String, Object> filter(String mode, Date start, Date end, List<Long> tasks) {
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("costadaption", 31L);
        filterMap.put("caltaskaccord", mode);
        filterMap.put("startdate", start);
        filterMap.put("enddate", end);
        filterMap.put("caltasks", tasks);
        return filterMap;
    }

    private static int count(String mode, Date start, Date end, List<Long> tasks) {
        return CostBuildAllotBillHelper.getCostAllotDetailSize(filter(mode, start, end, tasks));
    }

    private static Date date(String text) {
        try {
            // The checked ParseException is wrapped, so callers need no throws clause.
            return SWCDateTimeUtils.parseDate(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<DynamicObject> savedBills(Map<String, Object> result) {
        // Loads the bills whose ids the result lists, ordered by billno.
        QFilter saved = new QFilter("id", "in", result.get("allotbillids"));
        return Arrays.asList(new SWCDataServiceHelper("pcs_allotbill").query("", new QFilter[] {saved}, "billno"));
    }

    private static DynamicObject detail(long id) {
        return new SWCDataServiceHelper("pcs_allotdetail").queryOne(id);
    }

    private static List<Long> ids(DynamicObject[] objects) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject object : objects) {
            ids.add(object.getLong("id"));
        }
        return ids;
    }

    private static void assertAmounts(DynamicObject bill, String amountSum, String... entries) {
        // BigDecimal equality is scale-sensitive, so 1700 and 1700.00 differ. The same holds for
        // toPlainString on each entry.
        assertEquals(new BigDecimal(amountSum), bill.getBigDecimal("amountsum"));
        List<String> actual = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            actual.add(entry.getLong("costitem.id") + ":" + entry.getBigDecimal("assuamount").toPlainString());
        }
        assertEquals(Arrays.asList(entries), actual);
    }
}
