/*
 * Maps each ConfigKey to a file in the settings directory and moves java.util.Properties between
 * that file and memory; load and save lay Persistable objects over this through PropertyReader and
 * PropertyWriter, so every config file is a properties file.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Reads and writes the config files of the settings directory.
 */
public final class ConfigStore {
    private ConfigStore() {
    }

    public static File getFile(ConfigKey key) {
        return new File(Bootstrap.getSettingsDirectory(), key.getFileName());
    }

    public static void reset(ConfigKey key) {
        getFile(key).delete();
    }

    public static Properties loadProperties(ConfigKey key) throws IOException {
        Properties properties = new Properties();
        File file = getFile(key);
        // A missing file, or a directory of that name, yields an empty Properties rather than an
        // error.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
        }
        return properties;
    }

    public static void saveProperties(ConfigKey key, Properties properties) throws IOException {
        // newOutputStream truncates an existing file, so each save replaces the whole file; the
        // null comment leaves only the date line that Properties.store always writes.
        try (OutputStream out = Files.newOutputStream(getFile(key).toPath())) {
            properties.store(out, null);
        }
    }

    /**
     * Reads the object from its config file; a missing file leaves it as it is.
     */
    public static void load(ConfigKey key, Persistable persistable) throws IOException, PersistenceException {
        persistable.readFrom(new PropertyReader(loadProperties(key)));
    }

    public static void save(ConfigKey key, Persistable persistable) throws IOException {
        Properties properties = new Properties();
        persistable.writeTo(new PropertyWriter(properties));
        saveProperties(key, properties);
    }
}
