/*
 * Stand-in for the salary base platform's SQL helper: runs the SQL on the stand-in's database.
 */
package kd.swc.hsbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Direct SQL queries.
 */
public class SWCDbUtil {

    private SWCDbUtil() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }
}
