/*
 * Tests the cost setup result customisation, the customise dialog's dynamic grid, the cost setup
 * lookups and the calculation-person list parameters.
 */
package kd.swc.pcs.business.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.TestStore;
import standin.Permissions;
import standin.PlainFormView;

/**
 * All tests share one view per instance that records error notifications and invoked operations,
 * so each save's effect on the form can be checked.
 */
class CostSetUpHelperTest {

    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh view
     * and empty records.
     */
    private final PlainFormView view = new PlainFormView(null);

    @BeforeEach
    void seed() {
        TestStore.seed("costsetup.json");
    }

    @Test
    void firstEditSnapshotsTheResultAndSavesTheCustomisedEntries() {
        // The first customisation of result 701 sets cost item 52 with two rows whose proportions
        // add up to 30 + 70 = 100.
        customise(52L, row("30", "501,601", "Sales.P01"), row("70", "502,602", "Research.P02"));

        DynamicObject result = result();
        // The result is marked as customised and enable becomes "1" because the total is exactly
        // 100.
        assertTrue(result.getBoolean("isdefined"));
        assertEquals(52L, result.getLong("costitem.id"));
        assertEquals("1", result.getString("enable"));
        List<DynamicObject> entries = result.getDynamicObjectCollection("entryentity");
        assertEquals(new BigDecimal("70"), entries.get(1).getBigDecimal("percentage"));
        assertEquals("Research.P02", entries.get(1).getString("defcostsetupconstval"));
        // Currency 1 is filled in on every entry even though the dialog rows do not carry it.
        assertEquals(1L, entries.get(1).getLong("calcurrency.id"));
        DynamicObject constant = entries.get(1).getDynamicObject("defcostsetupconst");
        assertEquals("502", constant.getString("segment1"));
        assertEquals("602", constant.getString("segment2"));
        // The new constant holds the segment ids and an MD5 of the comma-joined ids, "502,602", so
        // a later row with the same ids can find it again.
        assertEquals(SWCStringUtils.getMD5str("502,602"), constant.getString("segmentvalmd5"));

        // The first edit writes two history records: a snapshot of the result as it was, still on
        // constant 61, and a record of the new state with item 52 and two entries.
        DynamicObject[] history = history();
        assertEquals(2, history.length);
        assertEquals("2026-11-02", SWCDateTimeUtils.format(history[0].getDate("createtime"), "yyyy-MM-dd"));
        assertEquals(61L, history[0].getDynamicObjectCollection("entryentity").get(0).getLong("defcostsetupconst.id"));
        assertEquals(52L, history[1].getLong("costitem.id"));
        assertEquals(2, history[1].getDynamicObjectCollection("entryentity").size());
        // The form is refreshed exactly once after the save.
        assertEquals(Collections.singletonList("refresh"), view.getInvokedOperations());
    }

    @Test
    void laterEditsReuseTheConstantAndEnableFollowsTheProportionTotal() {
        // A single 30 percent row leaves the total below 100 and sets enable to "10".
        customise(51L, row("30", "501,601", "Sales.P01"));
        assertEquals("10", result().getString("enable"));
        // Constants are counted here so the next save can be shown to add none.
        int constants = new SWCDataServiceHelper("pcs_costsetupconst").count(null);

        // Two rows with the same segment ids total 60 + 50 = 110, so enable becomes "0"; both rows
        // reuse one existing constant because their ids, and so their MD5, match.
        customise(51L, row("60", "501,601", "Sales.P01"), row("50", "501,601", "Sales.P01"));
        assertEquals("0", result().getString("enable"));
        assertEquals(constants, new SWCDataServiceHelper("pcs_costsetupconst").count(null));
        List<DynamicObject> entries = result().getDynamicObjectCollection("entryentity");
        assertEquals(entries.get(0).getLong("defcostsetupconst.id"), entries.get(1).getLong("defcostsetupconst.id"));
        // History now has three records: two from the first edit and only one from this later
        // edit.
        assertEquals(3, history().length);
    }

    @Test
    void aSaveRefusedForAnEmptyCostItemIsShownAndNothingIsSaved() {
        // A null cost item makes the save refuse: one error is shown, the result keeps item 51 and
        // enable "1", no history is written, yet the form is still refreshed.
        customise(null);

        assertEquals(1, view.getErrorNotifications().size());
        assertEquals(51L, result().getLong("costitem.id"));
        assertEquals("1", result().getString("enable"));
        assertEquals(0, history().length);
        assertEquals(Collections.singletonList("refresh"), view.getInvokedOperations());
    }

    @Test
    void dynamicGridHasTheFixedColumnsBeforeTheStructureDimensions() {
        // An empty grid is created first, then filled with columns for structure 21 using type
        // "0".
        EntryAp entryAp = CostSetUpHelper.createDynamicEntryAp("customentry");
        CostSetUpHelper.dynamicCreateEntryApItem(entryAp, new EntityMetadata(), 21L, "0");
        // Fixed columns 10001, 10004 and 10002 come before the dimension columns 11, 12 and 13.
        assertEquals(Arrays.asList("10001", "10004", "10002", "11", "12", "13"), keys(entryAp));
        // The third column is the percentage field, aligned right.
        EntryFieldAp percent = entryAp.getItems().get(2);
        assertEquals("right", percent.getTextAlign());
        assertEquals("10002", percent.getField().getKey());
        // The second fixed column has a tooltip and the dimension columns have none.
        assertNotNull(entryAp.getItems().get(1).getCtlTips());
        assertNull(entryAp.getItems().get(3).getCtlTips());

        EntryAp otherType = CostSetUpHelper.createDynamicEntryAp("customentry");
        // Type "1" keeps only the percentage column before the dimensions.
        CostSetUpHelper.dynamicCreateEntryApItem(otherType, new EntityMetadata(), 21L, "1");
        assertEquals(Arrays.asList("10002", "11", "12", "13"), keys(otherType));

        MainEntityType dialogType = EntityMetadataCache.getDataEntityType("pcs_costcustomizescheme");
        DynamicObject dimension = new SWCDataServiceHelper("lcs_costdimension").queryOne(12L);
        // The property is named after dimension id 12 and gets an empty alias.
        CostSetUpHelper.createPropByType(dialogType, dimension, "pcs_costcustomizescheme");
        assertEquals("", dialogType.getProperty("12").getAlias());
    }

    @Test
    void setUpLookups() {
        // Entry 7011 belongs to result 701 and gives its constant id 61; looked up under result
        // 702 it gives null.
        assertEquals(Long.valueOf(61L), CostSetUpHelper.getEntryInfoByEntryPkId(7011L, 701L));
        assertNull(CostSetUpHelper.getEntryInfoByEntryPkId(7011L, 702L));
        // With false, task 451 gives salary files 401 and 402; with true, only 402.
        assertEquals(Arrays.asList(401L, 402L), CostSetUpHelper.getExistSalaryFileNumber(451L, false));
        assertEquals(Collections.singletonList(402L), CostSetUpHelper.getExistSalaryFileNumber(451L, true));
        // The returned map is keyed by the constant id written as a string.
        assertEquals("502", CostSetUpHelper.querySetUpConstObjByIdList(Arrays.asList(61L, 62L)).get("62").getString("segment1"));

        // An afternoon time is converted with convertDate before the query; for adapter 31 and
        // segment 501, leaving out id 900, only history 901 matches.
        DynamicObject[] history = CostSetUpHelper.queryCostCfgHis(31L, new Long[] {501L},
                CostSetUpHelper.convertDate(new java.util.Date(dateMillis("2026-11-30") + 15 * 3600_000L)), Collections.singletonList(900L));
        assertEquals(1, history.length);
        assertEquals(901L, history[0].getLong("id"));
        // The current configuration for adapter 31 and segment 501 is 903.
        assertEquals(903L, CostSetUpHelper.queryCostCfgCurrent(31L, new Long[] {501L})[0].getLong("id"));
        // The user id is passed as a string.
        assertEquals("Test user", CostSetUpHelper.getUserNameById("1"));
    }

    @Test
    void salaryFilesOfATaskStayWithinTheUsersDataRule() {
        // With no id list, all three files of the task come back; a list restricts the result to
        // those ids.
        assertEquals(Arrays.asList(401L, 402L, 403L), CostSetUpHelper.getFileIdsByTask(451L, null));
        assertEquals(Collections.singletonList(402L), CostSetUpHelper.getFileIdsByTask(451L, Collections.singletonList(402L)));

        // A data rule on the salaryfile property keeps only files whose adminorg is 501, which
        // leaves 401.
        Permissions.setPropDataRule(TestStore.USER_ID, "pcs_costsetuprst", "salaryfile",
                "[{\"fieldName\":\"adminorg.id\",\"compareType\":\"=\",\"value\":501}]");
        assertEquals(Collections.singletonList(401L), CostSetUpHelper.getFileIdsByTask(451L, null));
        // A rule that matches no org gives an empty list instead of falling back to all files.
        Permissions.setPropDataRule(TestStore.USER_ID, "pcs_costsetuprst", "salaryfile",
                "[{\"fieldName\":\"adminorg.id\",\"compareType\":\"=\",\"value\":999}]");
        assertEquals(Collections.emptyList(), CostSetUpHelper.getFileIdsByTask(451L, null));
    }

    @Test
    void segmentStoreValuesSplitIntoIdAndName() {
        // getNameVal keeps the text after "||", turns a literal "null" part into "", returns text
        // without a separator unchanged, and maps null to "".
        assertEquals("abc", CostSetUpHelper.getNameVal("7||abc"));
        assertEquals("", CostSetUpHelper.getNameVal("7||null"));
        assertEquals("plain", CostSetUpHelper.getNameVal("plain"));
        assertEquals("", CostSetUpHelper.getNameVal(null));
        // getIdVal keeps the part before "||", with the same handling for a literal "null" part
        // and for text without a separator.
        assertEquals("7", CostSetUpHelper.getIdVal("7||abc"));
        assertEquals("", CostSetUpHelper.getIdVal("null||abc"));
        assertEquals("plain", CostSetUpHelper.getIdVal("plain"));
    }

    @Test
    void calculationPersonListOpensForTheTask() {
        // The page id joins the parent page id, "bill" and the task id, giving "parentbill451".
        ListShowParameter parameter = CostSetUpHelper.getCalTableListForm("parent", 451L);
        assertEquals("hsas_calpersonlist", parameter.getFormId());
        assertEquals("hsas_calperson", parameter.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());
        assertEquals("parentbill451", parameter.getPageId());
        Map<String, Object> params = parameter.getCustomParams();
        // The custom parameters carry the task id and number, the calculation count as a string,
        // the org name and isEdit set to false.
        assertEquals(451L, params.get("payrolltaskdataid"));
        assertEquals("TASK01", params.get("payrolltaskdatanumber"));
        assertEquals("1", params.get("calTimes"));
        assertEquals("Head office", params.get("orgName"));
        assertEquals(Boolean.FALSE, params.get("isEdit"));
        // An unknown task gives null instead of a parameter object.
        assertNull(CostSetUpHelper.getCalTableListForm("parent", 999L));
    }

    /**
     * Simulates closing the customise dialog: the return data carries result 701, the chosen cost
     * item and the edited rows under the keys the save reads.
     */
    private void customise(Long costItemId, Map<String, Object>... rows) {
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("costsetupid", 701L);
        returnData.put("costitemid", costItemId);
        returnData.put("costsetupcustomizevalue", Arrays.asList(rows));
        CostSetUpHelper.saveCostUpCustomizeInfo(new ClosedCallBackEvent(null, "customize", returnData), view);
    }

    /**
     * Each row stores percentage, a checked flag, the comma-joined segment ids, the display text,
     * and each dimension id key (11 and 12) holding its own segment id; segmentIds needs at least
     * two ids or ids[1] throws.
     */
    private static Map<String, Object> row(String percentage, String segmentIds, String displayValue) {
        String[] ids = segmentIds.split(",");
        Map<String, Object> row = new HashMap<>();
        row.put("decimal10007", percentage);
        row.put("checkbox10006", "true");
        row.put("costsetupconstsegmentidval", segmentIds);
        row.put("defcostsetupconstvalueresult", displayValue);
        row.put("11", ids[0]);
        row.put("12", ids[1]);
        return row;
    }

    /**
     * Reloads the result from the store on every call, so assertions see what the save wrote
     * rather than a stale object.
     */
    private static DynamicObject result() {
        return new SWCDataServiceHelper("pcs_costsetuprst").queryOne(701L);
    }

    /**
     * Loads every history record that points at result 701, ordered by id so the earliest comes
     * first.
     */
    private static DynamicObject[] history() {
        return new SWCDataServiceHelper("pcs_costsetuprsthis").query("", new QFilter[] {new QFilter("costsetuprst", "=", 701L)}, "id");
    }

    private static List<String> keys(EntryAp entryAp) {
        List<String> keys = new ArrayList<>();
        for (EntryFieldAp item : entryAp.getItems()) {
            keys.add(item.getKey());
        }
        return keys;
    }

    /**
     * Turns the checked ParseException into an unchecked one so the helper can be used inside an
     * expression.
     */
    private static long dateMillis(String text) {
        try {
            return SWCDateTimeUtils.parseDate(text).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
