/* Tests the cost item quality lookups and the tree kept in the page cache. */
package kd.swc.pcs.business.costcfg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.swc.pcs.business.TestStore;
import standin.PlainFormView;

/**
 * Tests read the seeded cost item configurations and use a plain view whose page cache can be
 * inspected after each call.
 */
class CostItemCfgQualityHelperTest {

    @BeforeEach
    void seed() {
        TestStore.seed("cost-item-cfg-quality.json");
    }

    @Test
    void selectsCurrentItemQualityRowsOfParentByName() {
        // Current item-quality rows under parent 91 come back as 93 then 92, ordered by name
        // rather than by id.
        DynamicObject[] rows = CostItemCfgQualityHelper.selectCostItemCfgList(91L);
        assertArrayEquals(new long[] {93L, 92L}, Arrays.stream(rows).mapToLong(row -> row.getLong("id")).toArray());
    }

    @Test
    void lookups() {
        // Quality 981 is in group index 3 and quality 989 gives index 1.
        assertEquals(3, CostItemCfgQualityHelper.getQualityGroupIndex(981L));
        assertEquals(1, CostItemCfgQualityHelper.getQualityGroupIndex(989L));
        assertEquals(91L, CostItemCfgQualityHelper.getParentId(92L));
        // An unknown parent id gives an empty root name rather than null.
        assertEquals("Base pay configuration", CostItemCfgQualityHelper.getTootNodeName(91L));
        assertEquals("", CostItemCfgQualityHelper.getTootNodeName(99L));
    }

    @Test
    void updateCacheWritesTreeJsonOnlyForNodes() {
        PlainFormView view = new PlainFormView(null);
        TreeNode node = new TreeNode();
        node.setId("91");
        node.setText("Base pay configuration");
        // The node list is written as a JSON array under the page cache key treeNode, keeping each
        // node's id and text.
        CostItemCfgQualityHelper.updateCache(Collections.singletonList(node), view);
        JSONArray tree = JSON.parseArray(view.getPageCache().get("treeNode"));
        assertEquals(1, tree.size());
        assertEquals("91", tree.getJSONObject(0).getString("id"));
        assertEquals("Base pay configuration", tree.getJSONObject(0).getString("text"));
        PlainFormView empty = new PlainFormView(null);
        // An empty list writes nothing, so the key stays unset instead of holding an empty JSON
        // array.
        CostItemCfgQualityHelper.updateCache(Collections.<TreeNode>emptyList(), empty);
        assertNull(empty.getPageCache().get("treeNode"));
    }
}
