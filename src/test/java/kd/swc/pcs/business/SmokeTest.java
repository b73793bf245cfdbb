package kd.swc.pcs.business;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class SmokeTest {
    @Test
    void seeds() {
        TestStore.seed();
        assertEquals("501", new SWCDataServiceHelper("pcs_costsetupconst").queryOne(61L).getString("segment1"));
        assertEquals(3, new SWCDataServiceHelper("lcs_coststru").queryOne(21L).getDynamicObjectCollection("dimensionentry").size());
        TestStore.seed();
        assertEquals(2, new SWCDataServiceHelper("bos_org").count(null));
    }
}
