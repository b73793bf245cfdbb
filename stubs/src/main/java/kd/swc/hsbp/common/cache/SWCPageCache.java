/* Stand-in for the salary base platform's page cache helper: writes into a form view's page cache. */
package kd.swc.hsbp.common.cache;

import kd.bos.form.IFormView;

/** Writes values, as text, into the page cache of a view. */
public class SWCPageCache {

    private final IFormView view;

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, value == null ? null : String.valueOf(value));
    }
}
