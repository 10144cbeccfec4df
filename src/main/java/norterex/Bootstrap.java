package norterex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The settings directory and the properties of its bootstrap.properties.
 */
public final class Bootstrap {
    private static final Properties properties = new Properties();
    private static File settingsDirectory;

    private Bootstrap() {
    }

    /**
     * Uses the system property norterex.settings, else ~/.appName, as the settings directory,
     * creates it if missing and loads its bootstrap.properties if present.
     */
    public static void initialize(String appName) throws IOException {
        String configured = System.getProperty("norterex.settings");
        File directory = configured != null ? new File(configured) : new File(System.getProperty("user.home"), "." + appName);
        Files.createDirectories(directory.toPath());
        settingsDirectory = directory;
        properties.clear();
        File file = new File(directory, "bootstrap.properties");
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
        }
    }

    public static File getSettingsDirectory() {
        return Checks.notNull(settingsDirectory);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }
}
