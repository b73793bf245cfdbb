/* Tests the cost item mapping service and the mapping lookups of CostItemMapHelper. */
package kd.swc.pcs.business.costmap.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.TestStore;
import standin.Permissions;
import standin.PlainFormView;

/**
 * Tests call the mapping service with plain views and seeded records, then check the model, page
 * cache, confirmations and filters it leaves behind.
 */
class CostItemMapServiceTest {

    /**
     * One service instance is shared by the calls in each test.
     */
    private final CostItemMapService service = new CostItemMapService();

    @BeforeEach
    void seed() {
        TestStore.seed("cost-item-map.json");
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Runs the built filters against the salary items and returns the ids that pass, so tests
     * check what a filter does rather than how it is written.
     */
    private static Set<Long> salaryItemsPassing(List<QFilter> filters) {
        return Arrays.stream(new SWCDataServiceHelper("hsbs_salaryitem").query("id", filters.toArray(new QFilter[0])))
                .map(item -> item.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void existingMappedSalaryItems() {
        // Org 100 with record 0 gives items 201 and 202; passing record 912 leaves only 201.
        assertEquals(ids(201L, 202L), service.getCalDBExistSalaryItemIdList(100L, 0L, "pcs_costpayrollcalmap"));
        assertEquals(ids(201L), service.getCalDBExistSalaryItemIdList(100L, 912L, "pcs_costpayrollcalmap"));
        assertEquals(ids(201L), service.getGroupDBExistSalaryItemIdList(100L, 951L, 0L, "pcs_costpayrollgroupmap"));
        // An entity without a mapping object gives 0.
        assertEquals(0L, service.getCostMapObjId("pcs_nomap"));
    }

    @Test
    void orgChangeClearsFieldOnlyWhenOrgChanges() {
        SWCDataServiceHelper orgs = new SWCDataServiceHelper("bos_org");
        DynamicObject org100 = orgs.queryOne(100L);
        DynamicObject org101 = orgs.queryOne(101L);
        PlainFormView view = new PlainFormView(new SWCDataServiceHelper("pcs_costpayrollcalmap").queryOne(911L));
        // Setting an org where none was set, or to an org with the same id held in another object,
        // keeps the salary item.
        service.orgChange(new PropertyChangedArgs(new ChangeData(null, org100)), "salaryitem", view);
        service.orgChange(new PropertyChangedArgs(new ChangeData(org100, orgs.queryOne(100L))), "salaryitem", view);
        assertEquals(201L, view.getModel().getDataEntity().getLong("salaryitem.id"));
        // Changing to a different org clears the salary item, and so does clearing the org.
        service.orgChange(new PropertyChangedArgs(new ChangeData(org100, org101)), "salaryitem", view);
        assertEquals(0L, view.getModel().getDataEntity().getLong("salaryitem.id"));
        view.getModel().setValue("salaryitem", 202L);
        service.orgChange(new PropertyChangedArgs(new ChangeData(org101, null)), "salaryitem", view);
        assertEquals(0L, view.getModel().getDataEntity().getLong("salaryitem.id"));
    }

    @Test
    void costMapCloseCallBackSetsOrParksValue() {
        // An empty selection is ignored and changes nothing.
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(951L));
        PlainFormView view = new PlainFormView(new SWCDataServiceHelper("pcs_costpayrollgroupmap").generateEmptyDynamicObject());
        service.costMapCloseCallBack(new ClosedCallBackEvent(null, "source", new ListSelectedRowCollection()), view, "plugin");
        // When the field is empty, the pick is set directly, with nothing cached and no
        // confirmation.
        service.costMapCloseCallBack(new ClosedCallBackEvent(null, "source", picked), view, "plugin");
        assertEquals(951L, view.getModel().getDataEntity().getLong("source.id"));
        assertNull(view.getPageCache().get("newValue"));
        assertTrue(view.getConfirms().isEmpty());
        // A different pick on a filled field keeps the old value, stores the new id as the string
        // "952" under newValue, and asks for confirmation with the field key as the callback id.
        picked.set(0, new ListSelectedRow(952L));
        service.costMapCloseCallBack(new ClosedCallBackEvent(null, "source", picked), view, "plugin");
        assertEquals(951L, view.getModel().getDataEntity().getLong("source.id"));
        assertEquals("952", view.getPageCache().get("newValue"));
        assertEquals(1, view.getConfirms().size());
        assertEquals("source", view.getConfirms().get(0).getCallBackId());
        // For hrorg the new id is also kept under newValue while the old org stays, and the
        // confirmation list still has one entry.
        view.getModel().setValue("hrorg", 100L);
        picked.set(0, new ListSelectedRow(101L));
        service.costMapCloseCallBack(new ClosedCallBackEvent(null, "hrorg", picked), view, "plugin");
        assertEquals(100L, view.getModel().getDataEntity().getLong("hrorg.id"));
        assertEquals("101", view.getPageCache().get("newValue"));
        assertEquals(1, view.getConfirms().size());
    }

    @Test
    void updateParentViewRefreshesOnlyAfterSuccessfulSaveOrSubmit() {
        PlainFormView parent = new PlainFormView(null);
        PlainFormView view = new PlainFormView(null, parent);
        OperationResult failed = new OperationResult();
        failed.addErrorInfo(1L, "failed");
        // A failed save and a non-save operation leave the parent view alone.
        service.updateParentView(new AfterDoOperationEventArgs(new FormOperate("save"), failed), view);
        service.updateParentView(new AfterDoOperationEventArgs(new FormOperate("delete"), new OperationResult()), view);
        assertTrue(parent.getInvokedOperations().isEmpty());
        // Each successful save or submit refreshes the parent and sends the form action to it, so
        // two calls give two refreshes.
        service.updateParentView(new AfterDoOperationEventArgs(new FormOperate("save"), new OperationResult()), view);
        service.updateParentView(new AfterDoOperationEventArgs(new FormOperate("submit"), new OperationResult()), view);
        assertEquals(Arrays.asList("refresh", "refresh"), parent.getInvokedOperations());
        assertEquals(Arrays.asList(parent, parent), view.getSentFormActions());
        // A view without a parent must not make the call throw.
        service.updateParentView(new AfterDoOperationEventArgs(new FormOperate("save"), new OperationResult()), new PlainFormView(null));
    }

    @Test
    void addSalaryItemFilterLimitsToPermittedOrgs() {
        PlainFormView view = new PlainFormView(null);
        List<QFilter> filters = new ArrayList<>();
        // With no permission set, or with an empty permitted org list, no filter is added.
        service.addSalaryItemFilter(filters, "pcs_costpayrollcalmap", view);
        assertTrue(filters.isEmpty());
        Permissions.setPermOrgs(TestStore.USER_ID, "pcs_costpayrollcalmap", Collections.<Long>emptyList());
        service.addSalaryItemFilter(filters, "pcs_costpayrollcalmap", view);
        assertTrue(filters.isEmpty());
        // With org 100 permitted, a single filter is added that passes only salary item 201.
        Permissions.setPermOrgs(TestStore.USER_ID, "pcs_costpayrollcalmap", Collections.singletonList(100L));
        service.addSalaryItemFilter(filters, "pcs_costpayrollcalmap", view);
        assertEquals(1, filters.size());
        assertEquals(ids(201L), salaryItemsPassing(filters));
    }

    @Test
    void addSalaryItemCalFilterAndsDataRuleAndOrgFilter() {
        PlainFormView view = new PlainFormView(null);
        List<QFilter> filters = new ArrayList<>();
        // With no data rule and no permitted orgs, no filter is added.
        service.addSalaryItemCalFilter(filters, "pcs_costitemcfg", view);
        assertTrue(filters.isEmpty());
        // The data rule is on the source property of the config entity, while the permitted orgs
        // are set under the separate pcs_costitemcfgperm key.
        Permissions.setPropDataRule(TestStore.USER_ID, "pcs_costitemcfg", "source", "[{\"fieldName\":\"id\",\"compareType\":\"=\",\"value\":203}]");
        Permissions.setPermOrgs(TestStore.USER_ID, "pcs_costitemcfgperm", Collections.singletonList(101L));
        // The data rule and the org filter are combined into one filter, and only item 203 passes
        // both.
        service.addSalaryItemCalFilter(filters, "pcs_costitemcfg", view);
        assertEquals(1, filters.size());
        assertEquals(ids(203L), salaryItemsPassing(filters));
    }
}
