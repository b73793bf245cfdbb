/* Stand-in for the host platform's exceptions: an error code with its message. */
package kd.bos.exception;

/** An error code and its message (a format pattern when the exception passes arguments). */
public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
