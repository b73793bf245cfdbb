/* Stand-in for the host platform's exceptions: the platform error codes the module uses. */
package kd.bos.exception;

/** Platform error codes. */
public final class BosErrorCode {

    /** A failed database statement; its message takes one argument. */
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL failed: %s");

    private BosErrorCode() {
    }
}
