package norterex;

/**
 * Connects once with a configuration; a failure goes to the error sink. Runs off the UI thread.
 */
public final class ConnectivityCheck implements Runnable {
    private final HostingProvider provider;
    private final HostingConfiguration configuration;
    private final ConnectionSettings settings;
    private final ErrorSink errorSink;
    private volatile ConnectionResult result;

    public ConnectivityCheck(HostingProvider provider, HostingConfiguration configuration, ConnectionSettings settings, ErrorSink errorSink) {
        this.provider = provider;
        this.configuration = configuration;
        this.settings = settings;
        this.errorSink = errorSink;
    }

    @Override
    public void run() {
        result = provider.connectionFactory(configuration, settings).createConnection(false, errorSink);
    }

    /**
     * The result of the last run, null before it.
     */
    public ConnectionResult getResult() {
        return result;
    }
}
