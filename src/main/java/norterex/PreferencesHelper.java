/*
 * Stores remembered window sizes in state.properties, inside the settings directory. Each size is
 * kept under two keys, key.width and key.height. getSize and storeSize both load the whole file
 * afresh through loadState, so nothing is cached between calls. storeSize rewrites the file with
 * every key it loaded plus the new pair, so sizes stored under other keys are kept.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The state file of the settings directory: remembered window sizes.
 */
public final class PreferencesHelper {
    private PreferencesHelper() {
    }

    public static File getStateFile() {
        return new File(Bootstrap.getSettingsDirectory(), "state.properties");
    }

    public static void resetState() {
        // The result of delete is not checked. A missing file therefore leaves nothing to reset,
        // and later reads fall back to the defaults.
        getStateFile().delete();
    }

    /**
     * The remembered width and height for the key, else the given ones.
     */
    public static int[] getSize(String key, int width, int height) {
        Properties state = loadState();
        // If either stored value is not an integer, both defaults are returned. For example, a
        // stored width of "800x" with a height of 600 still yields the caller's width and height.
        try {
            return new int[] {Integer.parseInt(state.getProperty(key + ".width", String.valueOf(width))),
                Integer.parseInt(state.getProperty(key + ".height", String.valueOf(height)))};
        } catch (NumberFormatException e) {
            return new int[] {width, height};
        }
    }

    public static void storeSize(String key, int width, int height) throws IOException {
        Properties state = loadState();
        state.setProperty(key + ".width", String.valueOf(width));
        state.setProperty(key + ".height", String.valueOf(height));
        try (OutputStream out = Files.newOutputStream(getStateFile().toPath())) {
            state.store(out, null);
        }
    }

    private static Properties loadState() {
        Properties state = new Properties();
        File file = getStateFile();
        // A missing file, or a path that is not a regular file, gives empty properties, so every
        // key falls back to its default.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                state.load(in);
            } catch (IOException e) {
                // an unreadable state file counts as empty
            }
        }
        return state;
    }
}
