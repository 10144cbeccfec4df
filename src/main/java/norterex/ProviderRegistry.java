package norterex;

import java.util.List;

/**
 * The hosting providers the program knows.
 */
public final class ProviderRegistry {
    private static final List PROVIDERS = List.of(new HostingProvider("Hosting Server"));

    private ProviderRegistry() {
    }

    public static List all() {
        return PROVIDERS;
    }
}
