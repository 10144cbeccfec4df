/*
 * Gives editors the set of stored hosting configurations and a way to add one, both passed
 * straight through to the ConfigurationStore.
 */
package norterex;

import java.io.IOException;
import java.util.Set;

/**
 * What editors and configurations need of the stored accounts.
 */
public final class AccountContext {
    private final ConfigurationStore store;

    public AccountContext(ConfigurationStore store) {
        this.store = store;
    }

    public Set getConfigurations() {
        return store.getConfigurations();
    }

    public void store(HostingConfiguration configuration) throws IOException {
        store.add(configuration);
    }
}
