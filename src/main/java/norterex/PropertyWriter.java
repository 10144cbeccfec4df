package norterex;

import java.util.Properties;

public final class PropertyWriter {
    private final Properties properties;

    public PropertyWriter(Properties properties) {
        this.properties = properties;
    }

    /**
     * A null value writes nothing, so that reading keeps the default.
     */
    public void writeString(String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    public void writeBoolean(String key, boolean value) {
        properties.setProperty(key, String.valueOf(value));
    }
}
