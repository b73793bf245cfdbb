/* Stand-in for the host platform's exceptions: the unchecked platform exception. */
package kd.bos.exception;

/** An unchecked exception whose message is its error code's message, formatted with any arguments. */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args), cause);
    }
}
