/*
 * Checks that pull settings take their defaults from a bootstrap properties file found through the
 * norterex.settings system property. It also checks that values saved to the preferences config
 * store are read back into a fresh settings object.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PullSettingsTest {
    /**
     * Removes the property after each test, so no later test reads settings from a temporary
     * directory that JUnit has already deleted.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("norterex.settings");
    }

    @Test
    void roundTripsThroughConfigStoreAndKeepsBootstrapDefaults(@TempDir File dir) throws Exception {
        // The camelCase key wins over the hyphenated one; the hyphenated one is the fallback.
        Files.writeString(new File(dir, "bootstrap.properties").toPath(),
            "pull.initialize-submodule-default=false\npull.updateSubmoduleDefault=false\npull.update-submodule-default=true\n");
        // Set before Bootstrap.initialize, so the bootstrap can find the file written into the
        // temporary directory.
        System.setProperty("norterex.settings", dir.getPath());
        Bootstrap.initialize("norterex-test");

        PullSettings defaults = new PullSettings();
        ConfigStore.load(ConfigKey.PREFERENCES, defaults);
        // The file has no encoding key, so the encoding stays null; pruning defaults to true
        // though the file never mentions it.
        assertNull(defaults.getTextEncoding());
        assertTrue(defaults.isPruneObsoleteRemoteTrackingBranches());
        assertFalse(defaults.isSubmoduleFetchAlways());
        assertFalse(defaults.isSubmoduleInitializeNew());
        assertFalse(defaults.isSubmoduleUpdate());

        PullSettings settings = new PullSettings();
        settings.setTextEncoding("ISO-8859-1");
        settings.setPruneObsoleteRemoteTrackingBranches(false);
        settings.setSubmoduleFetchAlways(true);
        settings.setSubmoduleInitializeNew(true);
        settings.setSubmoduleUpdate(true);
        // Loading into a new object shows that the values come from the store, not from the
        // instance that set them.
        ConfigStore.save(ConfigKey.PREFERENCES, settings);
        PullSettings read = new PullSettings();
        ConfigStore.load(ConfigKey.PREFERENCES, read);
        assertEquals("ISO-8859-1", read.getTextEncoding());
        assertFalse(read.isPruneObsoleteRemoteTrackingBranches());
        assertTrue(read.isSubmoduleFetchAlways());
        assertTrue(read.isSubmoduleInitializeNew());
        assertTrue(read.isSubmoduleUpdate());
    }
}
