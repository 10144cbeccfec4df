package norterex;

/**
 * The timeouts of connections to a hosting server, in milliseconds.
 */
public final class ConnectionSettings {
    private final int connectTimeout;
    private final int readTimeout;

    public ConnectionSettings(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
