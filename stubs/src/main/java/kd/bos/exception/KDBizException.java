/* Stand-in for the host platform's exceptions: the business exception. */
package kd.bos.exception;

/** An unchecked business exception carrying its error code's message. */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(Throwable cause, ErrorCode code) {
        super(cause, code);
    }
}
