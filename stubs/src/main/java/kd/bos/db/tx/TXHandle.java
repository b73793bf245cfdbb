/*
 * Stand-in for the host platform's transaction handle.
 */
package kd.bos.db.tx;

import standin.Store;

/**
 * One open transaction handle on this thread; the outermost one commits or rolls back on close.
 */
public class TXHandle {

    TXHandle() {
        Store.beginTx();
    }

    public void markRollback() {
        Store.markRollback();
    }

    public void close() {
        Store.endTx();
    }
}
