/* Tests a cost dimension's default value from calculation-chain rules. */
package kd.swc.pcs.business.costcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.TestStore;

/**
 * Each test builds one or more default-value rules, resolves them for a single cost dimension and
 * an optional salary-file record through getCalculateChainDefaultValue, and checks the display
 * text that comes back.
 */
class CalculateChainDefaultValueHelperTest {

    @BeforeEach
    void seed() {
        // Reseeding before every test gives each lookup the same departments, projects and items,
        // whatever an earlier test did.
        TestStore.seed("calc-chain-default.json");
    }

    /**
     * The rules are put in a JSONArray mapped under the dimension's own id, because the helper
     * looks them up by that id; sourceId is null when a rule uses only a fixed value and needs no
     * source record.
     */
    private static String value(Long sourceId, long dimId, JSONObject... rules) {
        JSONArray array = new JSONArray();
        Collections.addAll(array, (Object[]) rules);
        return CalculateChainDefaultValueHelper.getCalculateChainDefaultValue(sourceId, "hsas_salaryfile",
                new SWCDataServiceHelper("lcs_costdimension").queryOne(dimId), Collections.singletonMap(dimId, array));
    }

    /**
     * When condition is null the defaultvalruleentval entry is left out entirely, so the rule
     * carries no filter and applies to any source record.
     */
    private static JSONObject rule(String fixed, String prop, String condition) {
        JSONObject rule = new JSONObject();
        rule.put("fixedvalueval", fixed);
        rule.put("objectproperties", prop);
        if (condition != null) {
            rule.put("defaultvalruleentval", new JSONObject().fluentPut("filterCondition", condition));
        }
        return rule;
    }

    @Test
    void sourcePropertyGivesDepartmentName() {
        assertEquals("Sales", value(401L, 11L, rule(null, "adminorg.id", null)));
    }

    @Test
    void fixedValueMatchedByIdOrNameShownAsNumber() {
        // Dimension 12 shows numbers: the fixed value "602" finds its record by id and gives P02,
        // while "Project Alpha" with the name property finds the record by name and gives P01.
        assertEquals("P02", value(null, 12L, rule("602", null, null)));
        assertEquals("P01", value(401L, 12L, rule("Project Alpha", "name", null)));
    }

    @Test
    void filterRuleAndFirstNonNullRuleWins() {
        // This condition passes only a source record whose adminorg id is 502.
        String onlyBob = "[{\"fieldName\":\"adminorg.id\",\"compareType\":\"=\",\"value\":502}]";
        JSONObject filtered = rule(null, "adminorg.id", onlyBob);
        JSONObject fixed = rule("D01", "number", null);
        // Rules are tried in order and the first non-null result is kept: source 402 passes the
        // filter and its department gives Research, while source 401 fails it, so the fixed rule
        // is used and department D01 is shown by name as Sales.
        assertEquals("Research", value(402L, 11L, filtered, fixed));
        assertEquals("Sales", value(401L, 11L, filtered, fixed));
    }

    @Test
    void onlyOneAuditedRecordMatches() {
        // A value comes back only when a single audited record matches: "Base pay" by name gives
        // SI01, while the SI03 and Twin lookups both expect null.
        assertEquals("SI01", value(401L, 14L, rule("Base pay", "name", null)));
        assertNull(value(401L, 14L, rule("SI03", "number", null)));
        assertNull(value(401L, 14L, rule("Twin", "name", null)));
    }
}
