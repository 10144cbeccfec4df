package norterex;

/**
 * A state of the review database that should not occur.
 */
public class ReviewRuntimeException extends RuntimeException {
    public ReviewRuntimeException() {
    }

    public ReviewRuntimeException(Throwable cause) {
        super(cause);
    }
}
