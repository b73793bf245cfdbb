/* Stand-in for the host platform's base data service: the org filter of base data. */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Base data helpers. */
public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** {@code createorg.id in orgIds}; the last argument is not used. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        return new QFilter("createorg.id", "in", orgIds);
    }
}
