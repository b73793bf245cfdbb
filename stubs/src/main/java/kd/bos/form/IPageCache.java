/* Stand-in for the host platform's forms: the page cache of a form view. */
package kd.bos.form;

/** Text values kept for the life of a page. */
public interface IPageCache {

    void put(String key, String value);

    String get(String key);
}
