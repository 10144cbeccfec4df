package norterex;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A kind of hosting server the program connects to: a generic hosting server reached over HTTP
 * with a server URL, a user and a token.
 */
public class HostingProvider {
    private final String name;

    public HostingProvider(String name) {
        this.name = name;
    }

    /**
     * The provider's name; with a mnemonic for menus and buttons.
     */
    public String displayName(boolean mnemonic) {
        return mnemonic ? "&" + name : name;
    }

    /**
     * The editor reports its errors through the callback given to its save, so errorReporter is
     * not kept.
     */
    public ProviderEditor createEditor(boolean createMode, AccountContext accountContext, ProviderOptions options, ErrorReporter errorReporter) {
        return new ProviderEditor(this, createMode, accountContext, options);
    }

    /**
     * A new configuration, still empty, for an account of this provider.
     */
    public HostingConfiguration newConfiguration(AccountContext accountContext) {
        return new HostingConfiguration();
    }

    /**
     * user@host, the host taken from the server URL.
     */
    public String defaultName(HostingConfiguration configuration) {
        String host;
        try {
            host = new URI(configuration.getUrl()).getHost();
        } catch (URISyntaxException e) {
            host = null;
        }
        return configuration.getUser() + "@" + (host != null ? host : configuration.getUrl());
    }

    public boolean sameAccount(HostingConfiguration a, HostingConfiguration b) {
        return Comparisons.equal(a.getUrl(), b.getUrl()) && Comparisons.equal(a.getUser(), b.getUser());
    }

    public ConnectionFactory connectionFactory(HostingConfiguration configuration, ConnectionSettings settings) {
        return new HttpConnectionFactory(configuration, settings);
    }
}
