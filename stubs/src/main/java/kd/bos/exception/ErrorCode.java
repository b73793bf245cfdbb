/* Stand-in for the host platform's exceptions: an error code's message. */
package kd.bos.exception;

/** An error code's message (a format pattern when the exception passes arguments); the code is not kept. */
public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
