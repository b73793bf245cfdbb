/*
 * Runs two jobs of the module as its host would, on the stand-in's in-memory database: the
 * scheduler's refresh of cost configuration display values, then the allocation bill form's bill
 * build. It seeds a cost structure with two dimensions, an adapter, a split rule on the department
 * dimension, three allocation details over two departments and one cost item configuration row
 * whose stored display value is stale, then prints what the jobs wrote.
 */
package kd.swc.pcs.example;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.business.upgrade.CostCfgDimValueUpdateTask;
import standin.Seeds;

public class CostModuleExample {

    public static void main(String[] args) {
        Logger.getLogger("").setLevel(Level.WARNING);
        RequestContext ctx = new RequestContext(1L);
        RequestContext.set(ctx);
        Seeds.loadResource("example-seed.json");

        new CostCfgDimValueUpdateTask().execute(ctx, new HashMap<>());
        DynamicObject costCfg = new SWCDataServiceHelper("pcs_costitemcfg").queryOne(91L);
        System.out.println("Cost item configuration " + costCfg.getString("number") + " now shows: "
                + costCfg.getDynamicObjectCollection("costcfgentryentity").get(0).getString("coststrucfgvalue"));

        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("costadaptionid", 31L);
        filterMap.put("splitbillruleid", 41L);
        filterMap.put("caltaskaccord", "0");
        filterMap.put("hrorg", 100L);
        Map<String, Object> result = new CostBuildAllotBillService().buildAllotBill(filterMap);
        System.out.println("Allocation details: " + result.get("totalCount"));
        QFilter savedBills = new QFilter("id", "in", result.get("allotbillids"));
        for (DynamicObject bill : new SWCDataServiceHelper("pcs_allotbill").query("", new QFilter[] {savedBills}, "billno")) {
            System.out.println("Bill " + bill.getString("billno") + " (" + bill.getString("splitcondition") + " = "
                    + bill.getString("splitconditionvalue") + "), amount sum " + bill.getBigDecimal("amountsum"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                System.out.println("  " + entry.getString("costitem.name") + ": " + entry.getBigDecimal("assuamount"));
            }
        }
    }
}
