/*
 * Stand-in for the host platform's direct SQL access: runs the SQL on the stand-in's database.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;
import standin.Store;

/**
 * Direct SQL queries.
 */
public class DB {

    private DB() {
    }

    /**
     * Runs a query with its parameters (java.util.Date bound as a timestamp).
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Store.query(sql, params);
    }
}
