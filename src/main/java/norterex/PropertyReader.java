/*
 * Reads values from a Properties object, returning the caller's default when a key is absent.
 */
package norterex;

import java.util.Properties;

public final class PropertyReader {
    private final Properties properties;

    public PropertyReader(Properties properties) {
        this.properties = properties;
    }

    public String readString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public boolean readBoolean(String key, boolean defaultValue) throws PersistenceException {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // Only the exact lowercase texts true and false are accepted. TRUE or yes throws here,
        // although Boolean.parseBoolean alone would read them as true and false.
        if (!value.equals("true") && !value.equals("false")) {
            throw new PersistenceException("Invalid value '" + value + "' for '" + key + "'.");
        }
        return Boolean.parseBoolean(value);
    }
}
