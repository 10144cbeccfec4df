package norterex;

/**
 * How a connection attempt ended: the login the server answered with, or the failure's text.
 */
public final class ConnectionResult {
    private final boolean success;
    private final String text;

    private ConnectionResult(boolean success, String text) {
        this.success = success;
        this.text = text;
    }

    public static ConnectionResult success(String login) {
        return new ConnectionResult(true, login);
    }

    public static ConnectionResult failure(String text) {
        return new ConnectionResult(false, text);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The login on success, else the failure's text.
     */
    public String getText() {
        return text;
    }
}
