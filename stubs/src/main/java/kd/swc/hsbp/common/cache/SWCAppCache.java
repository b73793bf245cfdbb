/* Stand-in for the salary base platform's application cache: one in-memory map per application. */
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache of one application, shared by all threads. */
public final class SWCAppCache implements ISWCAppCache {

    private static final Map<String, SWCAppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private SWCAppCache() {
    }

    /** The cache of the given application. */
    public static ISWCAppCache get(String app) {
        return CACHES.computeIfAbsent(app, key -> new SWCAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
