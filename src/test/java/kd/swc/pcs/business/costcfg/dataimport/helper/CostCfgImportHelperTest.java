/* Tests the cost configuration import's lookups in CostCfgImportHelper. */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.pcs.business.TestStore;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * Each test reads the seeded cost configurations through the import helper's lookups and checks
 * the keys, maps and flags they build.
 */
class CostCfgImportHelperTest {

    @BeforeEach
    void seed() {
        TestStore.seed("cost-cfg-import-helper.json");
    }

    @Test
    void queryCostCfgDyKeysCurrentItemRowsWithoutQuality() {
        // Keys join ids with underscores; for item configs under adapter 31, only item 201 gives a
        // key, because only current rows without a quality are kept.
        Map<String, ?> map = CostCfgImportHelper.queryCostCfgDy("pcs_costitemcfg", 31L, Arrays.asList(201L, 202L), null);
        assertEquals(Collections.singleton("100_1020_31_201"), map.keySet());
    }

    @Test
    void queryCostCfgDyKeysSalaryItemRowsByCreatorObject() {
        // Salary-item configs add the creator object 401 before item 201, making the key one part
        // longer.
        Map<String, ?> map = CostCfgImportHelper.queryCostCfgDy("pcs_costsalaryitemcfg", 31L,
                Collections.singletonList(201L), Collections.singletonList(401L));
        assertEquals(Collections.singleton("100_1060_31_401_201"), map.keySet());
    }

    @Test
    void initQueryDbNameAndTypeMapHasFixedAndSegmentColumns() {
        // Five columns result: three fixed ones and two segments, each mapped to a single base
        // data entity and a flag, where segment2 carries "0" and the others "1".
        Map<String, Map<String, String>> map = CostCfgImportHelper.initQueryDbNameAndTypeMap("pcs_costsalaryitemcfg", 31L);
        assertEquals(5, map.size());
        assertEquals(Collections.singletonMap("bos_org", "1"), map.get("orgNumber"));
        assertEquals(Collections.singletonMap("hsbs_salaryitem", "1"), map.get("costCfgNumber"));
        assertEquals(Collections.singletonMap("hsas_salaryfile", "1"), map.get("salaryFileNumber"));
        assertEquals(Collections.singletonMap("haos_adminorghrf7", "1"), map.get("segment1"));
        assertEquals(Collections.singletonMap("bos_assistantdata_detail", "0"), map.get("segment2"));
        // For department configs, the config number resolves to the admin org entity, and there is
        // no salary file column.
        Map<String, Map<String, String>> dept = CostCfgImportHelper.initQueryDbNameAndTypeMap("pcs_costdeptcfg", 31L);
        assertEquals(Collections.singletonMap("haos_adminorghrf7", "1"), dept.get("costCfgNumber"));
        assertFalse(dept.containsKey("salaryFileNumber"));
    }

    @Test
    void queryIsAllowedSplitById() {
        // Id 121 allows splitting and id 122 does not.
        assertTrue(CostCfgImportHelper.queryIsAllowedSplitById(121L));
        assertFalse(CostCfgImportHelper.queryIsAllowedSplitById(122L));
    }

    @Test
    void getShowDimNameByShowDimJoinsNames() {
        // Dimension names are joined with "、" in structure order; an empty collection gives an
        // empty string.
        assertEquals("Department、Project、Remark", CostCfgImportHelper.getShowDimNameByShowDim(CostCommonHelper.getCostStruDimById(21L)));
        assertEquals("", CostCfgImportHelper.getShowDimNameByShowDim(new DynamicObjectCollection()));
    }
}
