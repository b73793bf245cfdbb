/*
 * Stand-in for the host platform's coding rule service: numbers from a counter per entity.
 */
package kd.bos.servicehelper;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Gives bill numbers.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * The next number of the entity, e.g. "ALLOTBILL-000001" for pcs_allotbill.
     */
    public static String getNumber(String entity, DynamicObject object, String orgId) {
        long next = COUNTERS.computeIfAbsent(entity, key -> new AtomicLong()).incrementAndGet();
        return String.format(Locale.ROOT, "%s-%06d", entity.substring(entity.indexOf('_') + 1).toUpperCase(Locale.ROOT), next);
    }
}
