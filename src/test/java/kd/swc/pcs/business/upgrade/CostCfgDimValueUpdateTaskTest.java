/* Tests the scheduled refresh of dimension display values on the config forms. */
package kd.swc.pcs.business.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.pcs.business.TestStore;

/**
 * Each test seeds stale display values, runs the task once, and reads the stored records back.
 */
class CostCfgDimValueUpdateTaskTest {

    @BeforeEach
    void seed() {
        TestStore.seed("cost-cfg-dim-value-update.json");
    }

    @AfterEach
    void cleanCache() {
        // Removes the task flag, so a flag set by one test cannot make a later run return early.
        SWCAppCache.get("pcs").remove("updatedimvaluetask");
    }

    private static void run() {
        // Runs the task with the current context and an empty parameter map.
        new CostCfgDimValueUpdateTask().execute(RequestContext.get(), new HashMap<>());
    }

    private static DynamicObject segStore(long id) {
        return new SWCDataServiceHelper("pcs_costsegstore").queryOne(id);
    }

    @Test
    void rewritesStaleDisplayValues() {
        run();
        // A stored value keeps its id before "||" and the name after it; the run replaces the old
        // name, for example "Old sales" with "Sales".
        assertEquals("501||Sales", segStore(81).getString("segment1"));
        assertEquals("601||P01", segStore(81).getString("segment2"));
        assertEquals("502||Research", segStore(82).getString("segment1"));
        assertEquals("602||P02", segStore(83).getString("segment2"));
        DynamicObject cfg = new SWCDataServiceHelper("pcs_costitemcfg").queryOne(91L);
        // Config values join the current names with dots; a second row whose value is "kept" is
        // expected to stay as it is.
        assertEquals("Sales.P01", cfg.getDynamicObjectCollection("costcfgentryentity").get(0).getString("coststrucfgvalue"));
        assertEquals("kept", cfg.getDynamicObjectCollection("costcfgentryentity").get(1).getString("coststrucfgvalue"));
        assertEquals("P02", cfg.getDynamicObjectCollection("costcfgtypeentryentity").get(0).getString("coststrutypecfgvalue"));
        // The flag is gone after a successful run.
        assertNull(SWCAppCache.get("pcs").get("updatedimvaluetask", String.class));
    }

    @Test
    void failedRunClearsTaskFlag() throws Exception {
        // The department form's table is gone, so its update fails with a database error.
        try (Connection connection = DriverManager.getConnection(
                System.getProperty("standin.db.url", "jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1"));
                Statement statement = connection.createStatement()) {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes,
            // so the dropped table stays dropped when the task runs.
            statement.execute("DROP TABLE " + EntityMetadataCache.getDataEntityType("pcs_costdeptcfg").getTable());
        }
        assertThrows(KDBizException.class, CostCfgDimValueUpdateTaskTest::run);
        // The flag is cleared even when the run fails.
        assertNull(SWCAppCache.get("pcs").get("updatedimvaluetask", String.class));
    }

    @Test
    void returnsEarlyWhileTaskFlagIsSet() {
        // A preset flag makes the run change nothing, so the stale values seeded by the fixture
        // remain.
        SWCAppCache.get("pcs").put("updatedimvaluetask", "1");
        run();
        assertEquals("501||Old sales", segStore(81).getString("segment1"));
        DynamicObject cfg = new SWCDataServiceHelper("pcs_costitemcfg").queryOne(91L);
        assertEquals("Old sales.P01", cfg.getDynamicObjectCollection("costcfgentryentity").get(0).getString("coststrucfgvalue"));
    }
}
