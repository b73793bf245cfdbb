/*
 * Stand-in for the salary base platform's history-version helper: the current-version filter.
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

/**
 * Filters for versioned base data.
 */
public class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /**
     * A new filter on iscurrentversion = "1".
     */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }
}
