/*
 * Test support: starts each test on a fresh stand-in store holding the shared base seed
 * (seeds/base.json) and the test's own seeds, with the request context of the test user.
 */
package kd.swc.pcs.business;

import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import standin.Permissions;
import standin.Seeds;
import standin.Store;

public final class TestStore {

    public static final long USER_ID = 1L;

    static {
        Logger.getLogger("").setLevel(Level.WARNING);
    }

    private TestStore() {
    }

    /**
     * Empties the store, resets permissions and loads base.json and the given files under seeds/.
     */
    public static void seed(String... seedFiles) {
        Store.reset();
        Permissions.reset();
        RequestContext.set(new RequestContext(USER_ID));
        Seeds.loadResource("seeds/base.json");
        for (String seedFile : seedFiles) {
            Seeds.loadResource("seeds/" + seedFile);
        }
    }
}
