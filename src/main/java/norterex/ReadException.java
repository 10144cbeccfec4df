package norterex;

/**
 * A repository or review database could not be read or written.
 */
public class ReadException extends RuntimeException {
    private final String details;

    public ReadException(String message) {
        this(message, (String) null);
    }

    public ReadException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.details = null;
    }

    public ReadException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
