/*
 * Drives the whole NorteRexApp UI end to end. Each test builds real repositories in a temp
 * directory, opens app windows on them, fires menu items by their text and answers the dialogs
 * they open, then checks the table rows. Dialog answers are queued with asyncExec before the menu
 * item fires. They therefore run inside the dialog's event loop once it is visible. A system
 * property points the app's settings into the temp directory, and every opened app is recorded so
 * its shell is disposed after the test.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NorteRexAppTest {
    @TempDir
    Path dir;
    private final List<NorteRexApp> apps = new ArrayList<>();

    @BeforeEach
    void settings() {
        // Set before any app is created, so each test gets its own settings directory.
        System.setProperty("norterex.settings", dir.resolve("settings").toString());
    }

    @AfterEach
    void close() {
        // Disposes every window the test opened, then removes the property again.
        apps.forEach(app -> app.shell.dispose());
        System.clearProperty("norterex.settings");
    }

    @Test
    void fileTablesShowChangesAndIgnoredFilesAndContent() throws Exception {
        File work = commit(Git.init().setDirectory(dir.resolve("work").toFile()).call(), "a.txt");
        Files.writeString(work.toPath().resolve("a.txt"), "changed\n");
        Files.writeString(work.toPath().resolve("x.log"), "log");
        NorteRexApp app = open(work);
        // b.txt is the untracked file the commit helper leaves behind; x.log stays hidden until
        // ignored files are shown.
        assertEquals("[a.txt (Modified), b.txt (Untracked)]", rows(app.workingTree));
        // The status line lists the index and worktree states, and the regex accepts Modified and
        // Untracked in either order.
        assertTrue(app.status.getText().matches("2 files: index\\(\\), wt\\((Modified, Untracked|Untracked, Modified)\\)"), app.status.getText());
        assertEquals("[.gitignore (Added), a.txt (Added)]", rows(app.headCommit));
        // Turning on the check item adds the ignored x.log to the working tree table.
        menu(app, "Show Ignored Files");
        assertEquals("[a.txt (Modified), b.txt (Untracked), x.log (Ignored)]", rows(app.workingTree));
        // Selecting the a.txt row loads its working tree text into the content view.
        app.workingTree.setSelection(List.of(app.workingTree.getRows().get(0)));
        assertEquals("changed\n", app.content.getText());
    }

    @Test
    void reviewCommandsChangeTheReviewsTable() throws Exception {
        NorteRexApp app = open(commit(Git.init().setDirectory(dir.resolve("work").toFile()).call(), "a.txt"));
        menu(app, "Initialize Database");
        app.workingTree.setSelection(List.of(app.workingTree.getRows().get(0)));
        // Queued before the menu item, because the item opens a modal dialog and only returns
        // after the dialog closes.
        answer("Add Comment", "first");
        menu(app, "Add Comment");
        app.entries.setSelection(List.of(app.entries.getRows().get(0)));
        answer("Reply To Comment", "second");
        menu(app, "Reply");
        // Row 0 of the working tree is b.txt, the only change, so both comments are on it.
        assertEquals(List.of("b.txt: first", "b.txt: second"), texts(app.entries));
        app.entries.setSelection(List.of(app.entries.getRows().get(1)));
        answer("Edit Comment", "edited");
        menu(app, "Edit");
        // After the edit, row 1 is checked and the checked entries are deleted, which leaves one
        // entry with the edited text.
        app.entries.setChecked(app.entries.getRows().get(1), true);
        menu(app, "Delete Checked");
        assertEquals(List.of("b.txt: edited"), texts(app.entries));
    }

    @Test
    void pullRequestCommandsChangeThePullRequestTable() throws Exception {
        Git git = Git.init().setDirectory(dir.resolve("work").toFile()).call();
        commit(git, "a.txt");
        git.checkout().setCreateBranch(true).setName("feature").call();
        NorteRexApp app = open(commit(git, "c.txt"));
        menu(app, "Initialize Database");
        answer("Add User", "bob");
        menu(app, "Add User");
        // b-b is refused as an invalid login and Bob as taken, since bob already exists; both
        // throw ReadException.
        assertThrows(ReadException.class, () -> app.addUser("b-b"), "no valid login");
        assertThrows(ReadException.class, () -> app.addUser("Bob"), "taken login");
        // With null, nothing is typed and the dialog is confirmed with the values it starts with.
        answer("Create Pull Request", null);
        menu(app, "Create Pull Request");
        PullRequestDetails pullRequest = (PullRequestDetails) app.pullRequests.getRows().get(0);
        assertEquals("Open", app.pullRequestState(pullRequest));
        app.pullRequests.setSelection(List.of(pullRequest));
        // The assignee check below expects the mention @Bob to resolve to the user bob.
        answer("Add Comment", "hi @Bob.");
        menu(app, "Comment on Pull Request");
        pullRequest = (PullRequestDetails) app.pullRequests.getRows().get(0);
        assertEquals(List.of("bob"), PullRequestEditor.requireFromPullRequest(pullRequest.getLatestReview()).getAssignees());
        app.pullRequests.setSelection(List.of(pullRequest));
        menu(app, "Approve");
        app.pullRequests.setSelection(app.pullRequests.getRows());
        menu(app, "Close Pull Request");
        assertEquals("Closed, approved", app.pullRequestState(app.pullRequests.getRows().get(0)));
    }

    @Test
    void remoteCommandsSyncReviewsThroughABareOrigin() throws Exception {
        // A bare origin sits between two clones. a pushes reviews, and b fetches and registers
        // them. A later push from a reaches b through Pull.
        Git.init().setBare(true).setDirectory(dir.resolve("origin.git").toFile()).call();
        String url = dir.resolve("origin.git").toUri().toString();
        Git cloneA = Git.cloneRepository().setURI(url).setDirectory(dir.resolve("a").toFile()).call();
        NorteRexApp a = open(commit(cloneA, "a.txt"));
        cloneA.push().call();
        menu(a, "Initialize Database");
        a.addUser("bob");
        menu(a, "Push Reviews");
        // b is a second clone of the same origin, opened on its work tree.
        NorteRexApp b = open(Git.cloneRepository().setURI(url).setDirectory(dir.resolve("b").toFile()).call().getRepository().getWorkTree());
        menu(b, "Fetch Reviews");
        menu(b, "Register Remote Reviews");
        assertEquals(List.of("bob: "), texts(b.entries));
        a.addUser("carol");
        menu(a, "Push Reviews");
        menu(b, "Pull");
        assertEquals(List.of("bob: ", "carol: "), texts(b.entries));
        // Clear Review Data leaves b's review table empty.
        menu(b, "Clear Review Data");
        assertEquals(List.of(), texts(b.entries));
    }

    @Test
    void pullSettingsAreKeptAfterARestart() throws Exception {
        File work = commit(Git.init().setDirectory(dir.resolve("work").toFile()).call(), "a.txt");
        Files.createDirectories(dir.resolve("settings"));
        // The bootstrap file sets the submodule default to false before any app starts.
        Files.writeString(dir.resolve("settings/bootstrap.properties"), "pull.updateSubmoduleDefault=false\n");
        answer("Pull Settings", "ISO-8859-1");
        // First window: the encoding is typed and confirmed, which stores the settings.
        menu(open(work), "Pull Settings");
        List<String> shown = new ArrayList<>();
        // Second window: the queued code reads the text field and the submodule check box by their
        // child positions, then disposes the dialog without confirming. Indices 1 and 5 depend on
        // the Pull Settings dialog's control order.
        Display.getDefault().asyncExec(() -> {
            Shell dialog = shell("Pull Settings");
            shown.add(((Text) dialog.getChildren()[1]).getText());
            shown.add(((Button) dialog.getChildren()[5]).getText() + " " + ((Button) dialog.getChildren()[5]).getSelection());
            dialog.dispose();
        });
        menu(open(work), "Pull Settings");
        assertEquals(List.of("ISO-8859-1", "Update submodules false"), shown);
    }

    /**
     * Opens an app with the work tree as its only argument, fails unless open returns true, and
     * records the app for disposal.
     */
    private NorteRexApp open(File work) {
        NorteRexApp app = new NorteRexApp(new String[] {work.toString()});
        assertTrue(app.open());
        apps.add(app);
        return app;
    }

    /** Commits a.txt (or the given file) and an ignore rule for logs, then adds an untracked b.txt. */
    private static File commit(Git git, String file) throws Exception {
        File work = git.getRepository().getWorkTree();
        Files.writeString(work.toPath().resolve(file), file);
        Files.writeString(work.toPath().resolve(".gitignore"), "*.log\n");
        git.add().addFilepattern(".").call();
        // A fixed author and committer keep the commit independent of the machine's Git identity.
        git.commit().setMessage(file).setAuthor("A", "a@x").setCommitter("A", "a@x").call();
        Files.writeString(work.toPath().resolve("b.txt"), "b");
        return work;
    }

    /**
     * Searches one level of items under each top-level menu for the exact text and fails with that
     * text when none matches. setSelection(true) turns check items such as Show Ignored Files on
     * before Selection is fired as a click would.
     */
    private static void menu(NorteRexApp app, String text) {
        for (MenuItem header : app.shell.getMenuBar().getItems()) {
            for (MenuItem item : header.getMenu().getItems()) {
                if (item.getText().equals(text)) {
                    item.setSelection(true);
                    item.notifyListeners(SWT.Selection, new Event());
                    return;
                }
            }
        }
        fail(text);
    }

    /** Once the dialog with that title is open: types the text (if any) and presses its first button. */
    private static void answer(String title, String text) {
        // Runs later on the UI thread, by which time the menu handler's modal loop is running and
        // the dialog is open.
        Display.getDefault().asyncExec(() -> {
            Shell dialog = shell(title);
            List<Control> controls = new ArrayList<>();
            collect(dialog, controls);
            for (Control control : controls) {
                // Every Text and Combo gets the same text; with null nothing is typed.
                if (text != null && control instanceof Text) {
                    ((Text) control).setText(text);
                } else if (text != null && control instanceof Combo) {
                    ((Combo) control).setText(text);
                }
            }
            // The first push button in tree order is pressed. In TextDialog that is OK, since it
            // is created before Cancel.
            controls.stream().filter(c -> c instanceof Button && (c.getStyle() & SWT.PUSH) != 0).findFirst().orElseThrow()
                .notifyListeners(SWT.Selection, new Event());
        });
    }

    /**
     * Only visible shells count. Throws AssertionError with the title when no such dialog is open.
     */
    private static Shell shell(String title) {
        for (Shell shell : Display.getDefault().getShells()) {
            if (shell.getText().equals(title) && shell.isVisible()) {
                return shell;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Depth first, each control before its children, which fixes the order answer searches for the
     * first push button.
     */
    private static void collect(Composite parent, List<Control> controls) {
        for (Control child : parent.getChildren()) {
            controls.add(child);
            if (child instanceof Composite) {
                collect((Composite) child, controls);
            }
        }
    }

    /**
     * Formats each working tree row as "name (state)" with the combined column, for example "a.txt
     * (Modified)".
     */
    private static String rows(ReviewPanelModel model) {
        List<String> rows = new ArrayList<>();
        CombinedStateColumn state = new CombinedStateColumn(new IndexStateColumn(), new WorktreeStateColumn());
        for (Object row : model.getRows()) {
            rows.add(((ChangeItem) row).node().name() + " (" + state.formatValue(row) + ")");
        }
        return rows.toString();
    }

    /**
     * Formats each review entry as "subpath: summary", for example "b.txt: first".
     */
    private static List<String> texts(ReviewPanelModel model) {
        List<String> texts = new ArrayList<>();
        for (Object row : model.getRows()) {
            texts.add(((PullRequestData) row).getSubPath() + ": " + ((PullRequestData) row).getContents().getSummary());
        }
        return texts;
    }
}
