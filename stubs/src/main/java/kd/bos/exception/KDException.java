// Stand-in of the host platform's k d exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause) {
        super(cause);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? String.valueOf(cause) : code.getMessage(), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code == null ? "" : code.getMessage());
    }
}
