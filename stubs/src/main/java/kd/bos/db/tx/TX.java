/*
 * Stand-in for the host platform's transaction factory. requiresNew joins an open transaction on
 * the thread, which no caller here has.
 */
package kd.bos.db.tx;

/**
 * Opens transaction handles.
 */
public class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
