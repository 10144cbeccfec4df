/*
 * Keeps hosting accounts as flat numbered properties: a count key plus i.name, i.url, i.user and
 * i.token for each i from 0 to count-1. load builds the set once from the file, and add rewrites
 * the whole file from the in-memory set, so entries keep their insertion order and are renumbered
 * from 0 on every write.
 */
package norterex;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The stored hosting accounts, kept in the settings directory's hosting accounts file.
 */
public final class ConfigurationStore {
    /**
     * Raw set of HostingConfiguration in insertion order; HostingConfiguration defines no equals,
     * so two configurations with the same fields count as two entries.
     */
    private final Set configurations = new LinkedHashSet();

    private ConfigurationStore() {
    }

    public static ConfigurationStore load() throws IOException {
        ConfigurationStore store = new ConfigurationStore();
        Properties properties = ConfigStore.loadProperties(ConfigKey.HOSTING_ACCOUNTS);
        // A missing count gives 0 accounts; a key absent for an index leaves that field null.
        int count = Integer.parseInt(properties.getProperty("count", "0"));
        for (int i = 0; i < count; i++) {
            HostingConfiguration configuration = new HostingConfiguration();
            configuration.setName(properties.getProperty(i + ".name"));
            configuration.setUrl(properties.getProperty(i + ".url"));
            configuration.setUser(properties.getProperty(i + ".user"));
            configuration.setToken(properties.getProperty(i + ".token"));
            store.configurations.add(configuration);
        }
        return store;
    }

    public Set getConfigurations() {
        return new LinkedHashSet(configurations);
    }

    /**
     * Adds the configuration and writes all to the file.
     */
    public void add(HostingConfiguration configuration) throws IOException {
        configurations.add(configuration);
        Properties properties = new Properties();
        properties.setProperty("count", String.valueOf(configurations.size()));
        int i = 0;
        for (Object value : configurations) {
            HostingConfiguration stored = (HostingConfiguration)value;
            // Nulls are written as empty strings, so a field saved as null reads back as an empty
            // string after the next load.
            properties.setProperty(i + ".name", Strings.nullToEmpty(stored.getName()));
            properties.setProperty(i + ".url", Strings.nullToEmpty(stored.getUrl()));
            properties.setProperty(i + ".user", Strings.nullToEmpty(stored.getUser()));
            properties.setProperty(i + ".token", Strings.nullToEmpty(stored.getToken()));
            i++;
        }
        ConfigStore.saveProperties(ConfigKey.HOSTING_ACCOUNTS, properties);
    }
}
