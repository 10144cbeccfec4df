package norterex;

/**
 * What the program tells provider editors: the server URL a new account starts with (may be null).
 */
public final class ProviderOptions {
    private final String defaultUrl;

    public ProviderOptions(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }
}
