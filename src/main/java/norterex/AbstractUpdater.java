/*
 * Runs the updater from its command-line arguments. It either unpacks a zip archive over an
 * install directory while a small SWT window shows a progress bar, or backs up every existing
 * config file as .bak and then resets each config and the state. Subclasses supply the config file
 * locations, the reset of each config and of the state, and the window icon. Both paths end with
 * resetState. An IOException from either path is printed to standard error rather than thrown.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The updater's start: installs an update archive over the install directory, or resets the
 * settings. Subclasses say where the config and state files are and which icon the window shows.
 */
public abstract class AbstractUpdater {
    private final AppContext context;

    protected AbstractUpdater(AppContext context) {
        this.context = context;
    }

    protected abstract File getConfigFile(ConfigKey key);

    protected abstract void resetConfig(ConfigKey key);

    protected abstract void resetState();

    @NotNull
    public abstract Image getIcon();

    /**
     * {@code <archive.zip> <install-dir>} or {@code --reset}; anything else prints the usage.
     */
    public void run(String[] args) {
        try {
            // --reset only counts when it is the sole argument; "--reset x" falls through to the
            // usage text.
            if (args.length == 1 && args[0].equals("--reset")) {
                reset();
            } else if (args.length == 2 && !args[0].startsWith("-")) {
                update(new File(args[0]), new File(args[1]));
            } else {
                // Reached for no arguments, three or more, or an option-like first argument.
                System.out.println("Usage: " + context.getProductName() + "Updater <archive.zip> <install-dir>\n"
                    + "       " + context.getProductName() + "Updater --reset");
            }
        } catch (IOException e) {
            // Only IOException is caught; unchecked exceptions leave run unhandled.
            System.err.println(e + "\nPlease report this to " + ProductInfo.getSupportAddress() + ".");
        }
    }

    private void update(File archive, File installDir) throws IOException {
        // opening the archive fails for a missing or broken one, before anything is written
        try (ZipFile zip = new ZipFile(archive)) {
            Display display = Display.getDefault();
            Shell shell = new Shell(display, SWT.DIALOG_TRIM);
            try {
                shell.setText(context.getProductName() + " Update");
                shell.setImage(getIcon());
                shell.setLayout(new FillLayout());
                ProgressBar bar = new ProgressBar(shell, SWT.SMOOTH);
                // The bar counts entries, directory entries included, and each loop step advances
                // it by one; an archive of 10 entries gives a maximum of 10.
                bar.setMaximum(zip.size());
                shell.setSize(400, 80);
                shell.open();
                int done = 0;
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    // Entry names are resolved relative to the install directory, so an entry
                    // lib/a.jar is written to <install-dir>/lib/a.jar.
                    Path target = installDir.toPath().resolve(entry.getName());
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        // Parent folders are created for every file because the archive may hold
                        // no directory entry for them, or list it after its files.
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    bar.setSelection(++done);
                    // Draining pending UI events lets the window repaint between entries; without
                    // it the bar would not visibly move until the loop ends.
                    while (display.readAndDispatch()) {
                        // show the progress
                    }
                }
            } finally {
                // The window is disposed even when a copy fails, before the exception reaches run.
                shell.dispose();
            }
        }
        // State is reset only after every entry was written; a failed copy skips this and leaves
        // the entries copied so far in place.
        resetState();
        System.out.println("Updated " + installDir);
    }

    private void reset() throws IOException {
        // all backups first: when one fails, nothing is reset
        for (ConfigKey key : ConfigKey.values()) {
            // Keys whose path is not an existing regular file get no backup, yet are still reset
            // below.
            File file = getConfigFile(key);
            if (file.isFile()) {
                // The backup name appends .bak to the whole file name, so preferences.properties
                // becomes preferences.properties.bak, replacing any older backup.
                Files.copy(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (ConfigKey key : ConfigKey.values()) {
            // Every key is reset, whether or not a file existed for it.
            resetConfig(key);
        }
        resetState();
        System.out.println("Settings reset; the old config files are kept as .bak");
    }
}
