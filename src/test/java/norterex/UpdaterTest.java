/*
 * Tests the updater's command-line entry point by calling its real main and checking the printed
 * output and the files it leaves behind. Each test gets its own temporary settings and working
 * directories, and the settings directory is handed over through a system property. Archive
 * extraction, reset and usage output are each covered by a separate test.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.NorteRexUpdater;

class UpdaterTest {
    @TempDir
    Path settings;
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        // Set before every test so that main and the config classes read and write only this
        // test's temporary settings directory.
        System.setProperty("norterex.settings", settings.toString());
    }

    @AfterEach
    void tearDown() {
        // Cleared so that the setting does not carry over into later tests that run in the same
        // JVM.
        System.clearProperty("norterex.settings");
    }

    /** Runs the real main and gives what it printed. */
    private static String run(String... args) throws Exception {
        // The original streams are saved so the finally block can restore them even if main
        // throws. Otherwise later output would keep going into a dead buffer.
        PrintStream out = System.out;
        PrintStream err = System.err;
        OutputStream buffer = new ByteArrayOutputStream();
        // Both streams write to the same buffer, so messages sent to either one appear in the
        // single returned string.
        System.setOut(new PrintStream(buffer, true));
        System.setErr(new PrintStream(buffer, true));
        try {
            NorteRexUpdater.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    @Test
    void extractsArchiveOverInstallDirectoryInProgressWindow() throws Exception {
        Path install = Files.createDirectories(dir.resolve("install"));
        Files.writeString(install.resolve("app.txt"), "old");
        Files.writeString(install.resolve("keep.txt"), "keep");
        Path state = Files.writeString(settings.resolve("state.properties"), "main.width=900");
        Path archive = dir.resolve("update.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("app.txt"));
            zip.write("new".getBytes());
            zip.putNextEntry(new ZipEntry("lib/added.txt"));
            zip.write("added".getBytes());
        }
        List<String> shown = new ArrayList<>();
        // A display-wide Show filter sees every shell that opens. Only shells whose first child is
        // a progress bar are recorded, as the bar's maximum plus whether the shell has an icon.
        Listener listener = e -> {
            if (e.widget instanceof Shell shell && shell.getChildren()[0] instanceof ProgressBar bar) {
                shown.add(bar.getMaximum() + " " + (shell.getImage() != null));
            }
        };
        Display.getDefault().addFilter(SWT.Show, listener);
        try {
            run(archive.toString(), install.toString());
        } finally {
            Display.getDefault().removeFilter(SWT.Show, listener);
        }
        // Exactly one progress window opened. Its maximum of 2 matches the two archive entries,
        // and it had an icon.
        assertEquals(List.of("2 true"), shown);
        assertEquals("new", Files.readString(install.resolve("app.txt")));
        assertEquals("added", Files.readString(install.resolve("lib/added.txt")));
        // Files that are not in the archive are left in place, and the state file is removed after
        // a successful update.
        assertEquals("keep", Files.readString(install.resolve("keep.txt")));
        assertFalse(Files.exists(state));

        Files.writeString(state, "main.width=900");
        String output = run(dir.resolve("missing.zip").toString(), install.toString());
        // A missing archive is reported in the output, which names the file. On that failure path
        // the state file is kept and the installed files stay as they were.
        assertTrue(output.contains("missing.zip") && output.contains("support@vendor.example"), output);
        assertTrue(Files.exists(state));
        assertEquals("new", Files.readString(install.resolve("app.txt")));
    }

    @Test
    void resetKeepsBackupsAndStartsWithDefaults() throws Exception {
        Bootstrap.initialize("norterex");
        PullSettings changed = new PullSettings();
        changed.setPruneObsoleteRemoteTrackingBranches(false);
        ConfigStore.save(ConfigKey.PREFERENCES, changed);
        Path preferences = ConfigStore.getFile(ConfigKey.PREFERENCES).toPath();
        String saved = Files.readString(preferences);
        Path state = Files.writeString(PreferencesHelper.getStateFile().toPath(), "main.width=900");

        run("--reset");

        // Reset backs up the saved preferences with a .bak suffix. No backup is made for hosting
        // accounts, which this test never saved.
        assertEquals(saved, Files.readString(settings.resolve("preferences.properties.bak")));
        assertFalse(Files.exists(settings.resolve("hosting-accounts.properties.bak")));
        assertFalse(Files.exists(preferences));
        assertFalse(Files.exists(state));
        PullSettings fresh = new PullSettings();
        ConfigStore.load(ConfigKey.PREFERENCES, fresh);
        // Reloading after the reset gives the default value, true, for the setting that was saved
        // as false.
        assertTrue(fresh.isPruneObsoleteRemoteTrackingBranches());
    }

    @Test
    void otherArgumentsPrintUsage() throws Exception {
        assertTrue(run().startsWith("Usage:"));
        assertTrue(run("--bogus").startsWith("Usage:"));
    }
}
