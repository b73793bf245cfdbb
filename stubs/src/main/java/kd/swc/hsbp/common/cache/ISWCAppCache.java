/* Stand-in for the salary base platform's application cache: its interface. */
package kd.swc.hsbp.common.cache;

/** A key-value cache shared by every thread of an application. */
public interface ISWCAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
