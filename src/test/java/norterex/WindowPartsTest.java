/*
 * Drives real SWT widgets of the review-comment dialog, the review panel and the hosting-account
 * panel, and checks their text, sorting, checked rows and error reports. Errors are collected
 * through a recording reporter instead of being shown, so each test can assert on them. Dialogs
 * are driven by a task queued on the display that runs once the dialog's own event loop starts.
 * The hosting tests launch a separate HTTP server process and point the account panel's
 * connectivity check at it.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.syntevo.common.gui.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowPartsTest {
    private final Display display = Display.getDefault();
    private final List<String> errors = new ArrayList<>();
    /**
     * Each report is stored as the message, a space and the details. Tests split on " The" or
     * match prefixes to pick out the message part.
     */
    private final ErrorReporter reporter = (title, message, details) -> errors.add(message + " " + details);

    @BeforeEach
    void settings(@TempDir Path dir) throws Exception {
        // The property points at a fresh temporary directory only for the initialize call and is
        // then cleared.
        System.setProperty("norterex.settings", dir.toString());
        Bootstrap.initialize("norterex");
        System.clearProperty("norterex.settings");
    }

    @Test
    void commentDialogsOpenWithTheirLabelsAndReturnTheText() {
        Window parent = new Window(new Shell(display));
        // "[null, false, true]" means the text box started empty, OK was disabled, and OK became
        // enabled after typing.
        assertEquals("[null, false, true] typed", drive(ReviewCommentDialog.newAddDialog(parent, reporter), "Add Comment", "Add", "typed"));
        assertEquals("[null, false, true] answer", drive(ReviewCommentDialog.newReplyDialog(parent, reporter), "Reply To Comment", "Reply", "answer"));
        ReviewCommentDialog edit = ReviewCommentDialog.newEditDialog(parent, reporter);
        edit.setText("old text");
        // The edit dialog starts with the text already set, so OK is enabled before any typing.
        // Passing null types nothing.
        assertEquals("[old text, true, true] old text", drive(edit, "Edit Comment", "Edit", null));
        // After the dialogs close, the size stored under "review.comment" is 560 by 500.
        assertArrayEquals(new int[] {560, 500}, PreferencesHelper.getSize("review.comment", 0, 0));
        assertEquals(List.of(), errors);
    }

    /** Opens the dialog, records the text shown and OK's state before and after typing, presses OK. */
    private String drive(ReviewCommentDialog dialog, String title, String okLabel, String typed) {
        List<Object> seen = new ArrayList<>();
        // asyncExec only queues the task. It runs once dialog.open() starts dispatching events,
        // which is after the dialog's shell exists.
        display.asyncExec(() -> {
            Shell shell = Arrays.stream(display.getShells()).filter(s -> title.equals(s.getText())).findFirst().orElseThrow();
            try {
                Button ok = find(shell, Button.class, b -> okLabel.equals(b.getText())).get(0);
                Text text = find(shell, Text.class, t -> true).get(0);
                seen.add(text.getText().isEmpty() ? null : text.getText());
                seen.add(ok.isEnabled());
                if (typed != null) {
                    text.setText(typed);
                }
                seen.add(ok.isEnabled());
                ok.notifyListeners(SWT.Selection, new Event());
            } finally {
                // The shell is closed in finally so that open() still returns if a lookup or click
                // throws.
                if (!shell.isDisposed()) {
                    shell.close();
                }
            }
        });
        assertTrue(dialog.open());
        return seen + " " + dialog.getText();
    }

    @Test
    void reviewPanelShowsSortsRefreshesAndReportsCheckedRows() {
        ChangeItem removed = item("a.txt", IndexStatus.REMOVED, ContentState.UNCHANGED);
        ChangeItem modified = item("b.txt", null, ContentState.MODIFIED);
        ChangeItem added = item("c.txt", IndexStatus.ADDED, ContentState.UNCHANGED);
        ReviewPanelModel model = new ReviewPanelModel();
        Column index = new IndexStateColumn();
        List columns = List.of(new CombinedStateColumn(index, new WorktreeStateColumn()), index);
        ReviewPanel panel = new ReviewPanel(model, columns, true, true, true, new PanelContext(new Shell(display), new StatusIconRenderer()));
        Table table = (Table)panel.getControl();
        // Three headers appear: the name column, then the combined column, then the index column.
        assertEquals("Name State Index State", Arrays.stream(table.getColumns()).map(TableColumn::getText).collect(Collectors.joining(" ")));
        model.setRows(List.of(removed, modified, added));
        // The modified row has no index status, so its third cell is empty.
        assertEquals("[a.txt|Removed|Removed, b.txt|Modified|, c.txt|Added|Added]", rows(table));
        // Clicking the index column's header sorts by it. The first click gives blank, Added,
        // Removed. The second click gives blank, Removed, Added, so the blank row stays first both
        // times.
        table.getColumn(2).notifyListeners(SWT.Selection, new Event());
        assertEquals("[b.txt|Modified|, c.txt|Added|Added, a.txt|Removed|Removed]", rows(table));
        table.getColumn(2).notifyListeners(SWT.Selection, new Event());
        assertEquals("[b.txt|Modified|, a.txt|Removed|Removed, c.txt|Added|Added]", rows(table));
        Event check = new Event();
        check.detail = SWT.CHECK;
        // The event carries SWT.CHECK and the item, the same as a real checkbox click. The row is
        // checked first because the panel reads the item's state.
        check.item = table.getItem(1);
        table.getItem(1).setChecked(true);
        table.notifyListeners(SWT.Selection, check);
        assertEquals(List.of(removed), model.getCheckedRows());
        model.setRows(List.of(added, removed));
        // The rows were given as c then a but are shown as a then c, so the last sort stays in
        // force after the refresh. The check on a.txt also carries over.
        assertEquals("[a.txt|Removed|Removed, c.txt|Added|Added]", rows(table));
        assertTrue(table.getItem(0).getChecked());
        assertEquals(List.of(removed), model.getCheckedRows());
    }

    private static ChangeItem item(String path, IndexStatus indexStatus, ContentState worktreeState) {
        // The path is reused as the node, display path and source path. The remaining arguments
        // are null or false.
        return new ChangeItem(new ChangeItem.Node(path), indexStatus, worktreeState, null, null, path, new ChangeItem.SourcePath(path), false);
    }

    private static String rows(Table table) {
        return Arrays.stream(table.getItems()).map(i -> i.getText(0) + "|" + i.getText(1) + "|" + i.getText(2)).collect(Collectors.toList()).toString();
    }

    @Test
    void hostingAccountsAreSavedNamedRefusedAndChecked() throws Exception {
        // The server runs in its own JVM through the source-file launcher. Port 0 lets it take a
        // free port, and stderr is merged into stdout so that its first output line can be read.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HostingServer.java", "0", "good=alice").redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            String url = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1);
            Shell shell = new Shell(display);
            List<ConnectivityCheck> checks = new ArrayList<>();
            HostingProviderPanel panel = panel(true, shell, checks);
            shell.open();
            assertArrayEquals(new String[] {"Hosting Server"}, find(shell, org.eclipse.swt.widgets.List.class, l -> true).get(0).getItems());
            List<Text> fields = find(shell, Text.class, t -> true);
            // In create mode the panel has no name field. The three fields are URL, user and
            // token, in that order.
            assertEquals(3, fields.size());
            assertTrue(fields.get(0).isVisible());

            save(panel, fields, "", "alice", "good");
            assertEquals("Please enter the server URL.", errors.remove(0).split(" The")[0]);
            save(panel, fields, url, "alice", "good");
            // With a token the server accepts, the check's result text is the returned login.
            assertEquals("alice", checks.get(0).getResult().getText());
            save(panel, fields, url, "alice", "other");
            // Another token with the same URL and user is refused as a duplicate and is not saved.
            assertTrue(errors.remove(0).contains("alice@127.0.0.1 has the same connection parameters"));
            save(panel, fields, url, "bob", "wrong");
            // A wrong token makes the check fail with 401, yet the configuration is still saved,
            // as the final name set shows.
            assertFalse(checks.get(1).getResult().isSuccess());
            assertTrue(errors.remove(0).contains("401"), errors::toString);
            save(panel, fields, "http://127.0.0.1:1", "alice", "good");
            assertEquals(List.of(), errors.subList(1, errors.size()));
            assertEquals(Set.of("alice@127.0.0.1", "bob@127.0.0.1", "alice@127.0.0.1 (1)"), HostingProviderPanel.namesOf(ConfigurationStore.load().getConfigurations()));
        } finally {
            server.destroy();
        }
    }

    @Test
    void typedNamesMustBeGivenAndUnique() throws Exception {
        Shell shell = new Shell(display);
        List<ConnectivityCheck> checks = new ArrayList<>();
        HostingProviderPanel panel = panel(false, shell, checks);
        List<Text> fields = find(shell, Text.class, t -> true);
        // Without create mode the first field is the name. It is taken out of the list so that the
        // save helper's indexes still mean URL, user and token.
        Text name = fields.remove(0);
        save(panel, fields, "http://127.0.0.1:1", "alice", "t");
        assertTrue(errors.remove(0).startsWith("Please enter the configuration name."));
        name.setText("work");
        save(panel, fields, "http://127.0.0.1:1", "alice", "t");
        name.setText("work");
        save(panel, fields, "http://127.0.0.1:1", "bob", "t");
        assertEquals(List.of("work"), HostingProviderPanel.namesOf(ConfigurationStore.load().getConfigurations()).stream().toList());
        // Only one check ran, the one for the configuration that was accepted. The refused
        // duplicate name never reached the connectivity check.
        assertEquals(1, checks.size());
        assertTrue(errors.get(1).startsWith("There is already another configuration with the same name. The configuration"), errors::toString);
    }

    private HostingProviderPanel panel(boolean createMode, Shell shell, List<ConnectivityCheck> checks) throws Exception {
        ConfigurationStore store = ConfigurationStore.load();
        // Every task passed to runWithProgress is recorded before it runs, so tests can read its
        // result afterwards. The cast assumes that the only such task is a connectivity check.
        TaskRunner runner = new TaskRunner(shell) {
            @Override
            public void runWithProgress(String title, String message, Runnable task) {
                checks.add((ConnectivityCheck)task);
                super.runWithProgress(title, message, task);
            }
        };
        HostingProviderPanel panel = new HostingProviderPanel(createMode, null, store, new AccountContext(store), runner, new ConnectionSettings(5000, 5000), new ProviderOptions(null), reporter);
        // The wizard context does nothing: its change listener ignores events and refresh is
        // empty.
        panel.createControl(new WizardContext() {
            public ChangeListener getHostContext() {
                return event -> { };
            }

            public void refresh() {
            }
        }, shell);
        return panel;
    }

    private void save(HostingProviderPanel panel, List<Text> fields, String url, String user, String token) {
        fields.get(0).setText(url);
        fields.get(1).setText(user);
        fields.get(2).setText(token);
        // saveSelected returns true even when the save is refused; refusals show up only as
        // reports.
        assertTrue(panel.saveSelected());
        // Dispatching until the queue is empty lets check results and error reports that were
        // queued during the save finish before the caller asserts.
        while (display.readAndDispatch()) {
        }
    }

    /**
     * Searches depth-first in child order. A matching Composite is both added and searched, so
     * nested matches come after their parent.
     */
    private static <T extends Control> List<T> find(Composite parent, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite)child, type, filter));
            }
        }
        return found;
    }
}
