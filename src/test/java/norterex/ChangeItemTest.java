/*
 * Tests how ChangeItem builds rows from a working tree and from the head commit, together with the
 * state columns and StatusIconRenderer. Each test creates a real repository with JGit in a temp
 * directory and puts files into chosen states. It then checks paths, combined and index column
 * text, rendered names and icons, usually after sorting with the combined column. workingTreeRows
 * builds one fixture that covers many states at once, and write is also used by
 * FilteredStreamSourceTest.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeItemTest {
    @TempDir
    File dir;

    /**
     * Parent directories are created first, so nested paths such as old/a.txt can be written
     * directly.
     */
    static void write(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Matches the exact path and throws NoSuchElementException when no row has it.
     */
    static ChangeItem row(List<ChangeItem> rows, String path) {
        return rows.stream().filter(r -> r.node().path().equals(path)).findFirst().orElseThrow();
    }

    /** Working tree with a conflict, a staged rename, and every other state JGit reports. */
    static List<ChangeItem> workingTreeRows(File dir) throws Exception {
        try (Git git = Git.init().setDirectory(dir).call()) {
            for (String name : new String[] {"b", "c", "d", "e", "f"}) {
                write(dir, name + ".txt", "base " + name + "\n");
            }
            write(dir, "old/a.txt", "moved content\n");
            write(dir, ".gitignore", "*.log\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("base").call();
            // d.txt gets different content on side and on master, so the merge below leaves it
            // conflicted (unmerged) in the index.
            git.checkout().setCreateBranch(true).setName("side").call();
            write(dir, "d.txt", "side\n");
            git.commit().setAll(true).setMessage("side").call();
            git.checkout().setName("master").call();
            write(dir, "d.txt", "master\n");
            git.commit().setAll(true).setMessage("master").call();
            git.merge().include(git.getRepository().resolve("side")).call();

            // Each following step puts one file into its own state. b.txt is changed on disk only.
            // new.txt is added, then edited. c.txt is removed. e.txt is staged. f.txt is deleted
            // from disk only. old/a.txt is moved to a.txt with both sides staged. A.txt and u.txt
            // are untracked, and x.log matches the ignore rule.
            write(dir, "b.txt", "changed\n");
            write(dir, "new.txt", "brand new\n");
            git.add().addFilepattern("new.txt").call();
            write(dir, "new.txt", "brand new, edited\n");
            git.rm().addFilepattern("c.txt").call();
            write(dir, "e.txt", "staged\n");
            git.add().addFilepattern("e.txt").call();
            new File(dir, "f.txt").delete();
            git.rm().setCached(true).addFilepattern("old/a.txt").call();
            new File(dir, "old/a.txt").renameTo(new File(dir, "a.txt"));
            git.add().addFilepattern("a.txt").call();
            // A.txt differs from a.txt only in case; the expected names mark both of them with
            // duplicate!.
            write(dir, "A.txt", "other case\n");
            write(dir, "u.txt", "untracked\n");
            write(dir, "x.log", "ignored\n");
            return ChangeItem.fromWorkingTree(git.getRepository());
        }
    }

    @Test
    void workingTreeRowsShowStatesIconsNamesAndOrder() throws Exception {
        // The seven-character abbreviation of the blob id for "master\n", the ours side of the
        // d.txt conflict. It is computed the way JGit hashes a blob, to match the text the
        // unmerged state shows.
        String ours = new ObjectInserter.Formatter().idFor(Constants.OBJ_BLOB, "master\n".getBytes()).name().substring(0, 7);
        List<ChangeItem> rows = workingTreeRows(dir);
        IndexStateColumn index = new IndexStateColumn();
        CombinedStateColumn state = new CombinedStateColumn(index, new WorktreeStateColumn());
        StatusIconRenderer renderer = new StatusIconRenderer();
        // Rows are listed in the order the combined state column sorts them ascending. The index
        // column gives null for rows with no index change.
        String[][] expected = {
            // path, State, Index State, name
            {"b.txt", "Modified", null, "b.txt"},
            {"new.txt", "Added Modified", "Added", "new.txt"},
            {"f.txt", "Missing", null, "f.txt"},
            {"c.txt", "Removed", "Removed", "c.txt"},
            {"A.txt", "Untracked", null, "A.txt (duplicate!)"},
            {"u.txt", "Untracked", null, "u.txt"},
            {"x.log", "Ignored", null, "x.log"},
            {"e.txt", "Staged", "Staged", "e.txt"},
            {"a.txt", "Unchanged", "Renamed", "a.txt (old/a.txt, duplicate!)"},
            {"d.txt", "Unmerged (" + ours + ")", "Unmerged (" + ours + ")", "d.txt"},
        };
        // One icon per expected row, in the same order.
        IconRef[] icons = {GitIcons.MODIFIED, GitIcons.MODIFIED, GitIcons.MISSING, GitIcons.INDEX_REMOVED,
            GitIcons.UNTRACKED, GitIcons.UNTRACKED, GitIcons.IGNORED, GitIcons.UNCHANGED, GitIcons.INDEX_RENAMED,
            GitIcons.UNMERGED};
        List<ChangeItem> sorted = new ArrayList<>(rows);
        sorted.sort((r1, r2) -> state.compareValues(r1, r2, true));
        // The unsorted rows serve as the failure message, so a count mismatch prints every row.
        assertEquals(expected.length, sorted.size(), rows.toString());
        for (int i = 0; i < expected.length; i++) {
            ChangeItem item = sorted.get(i);
            assertEquals(expected[i][0], item.node().path());
            assertEquals(expected[i][1], state.formatValue(item));
            assertEquals(expected[i][2], index.formatValue(item));
            assertEquals(expected[i][3], renderer.getText(item));
            // assertSame means iconFor must return the shared icon constants themselves, not equal
            // copies.
            assertSame(icons[i], StatusIconRenderer.iconFor(item.indexStatus(), item.worktreeState(), item.change()));
            assertNotNull(renderer.render(item).getImage());
        }
    }

    @Test
    void headCommitRowsCarryTheChangesAgainstTheFirstParent() throws Exception {
        try (Git git = Git.init().setDirectory(dir).call()) {
            write(dir, "old/a.txt", "moved content\n");
            write(dir, "b.txt", "b\n");
            write(dir, "c.txt", "c\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first").call();
            // The root commit has no parent, so all three of its files count as changes.
            assertEquals(3, ChangeItem.fromHeadCommit(git.getRepository()).size());
            new File(dir, "old/a.txt").renameTo(new File(dir, "a.txt"));
            write(dir, "b.txt", "b changed\n");
            new File(dir, "c.txt").delete();
            write(dir, "n.txt", "n\n");
            // Adding "." and committing with setAll stages the moved a.txt, the new n.txt, the
            // b.txt edit and the c.txt deletion. The unchanged moved content is expected to appear
            // as a rename.
            git.add().addFilepattern(".").call();
            git.commit().setAll(true).setMessage("second").call();

            List<ChangeItem> rows = ChangeItem.fromHeadCommit(git.getRepository());
            CombinedStateColumn state = new CombinedStateColumn(new IndexStateColumn(), new WorktreeStateColumn());
            StatusIconRenderer renderer = new StatusIconRenderer();
            rows.sort((r1, r2) -> state.compareValues(r1, r2, true));
            assertEquals(List.of("b.txt", "n.txt", "a.txt", "c.txt"), rows.stream().map(r -> r.node().path()).toList());
            assertEquals(List.of("Modified", "Added", "Renamed", "Removed"), rows.stream().map(state::formatValue).toList());
            assertEquals("a.txt (old/a.txt)", renderer.getText(rows.get(2)));
            // A rename inside a commit is not an index state, so the index column shows nothing
            // for it.
            assertNull(new IndexStateColumn().formatValue(rows.get(2)));
            // Commit rows use the HostingIcons set, while the working tree rows above use
            // GitIcons.
            assertEquals(List.of(HostingIcons.MODIFIED, HostingIcons.ADDED, HostingIcons.RENAMED, HostingIcons.REMOVED),
                rows.stream().map(r -> StatusIconRenderer.iconFor(r.indexStatus(), r.worktreeState(), r.change())).toList());
            assertNotNull(renderer.render(rows.get(0)).getImage());
        }
    }

    @Test
    void typeChangeIsOneRowAndUnmergedRowsSortByTheirObjectIds() throws Exception {
        try (Git git = Git.init().setDirectory(dir).call()) {
            write(dir, "a.txt", "a");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("first").call();
            new File(dir, "a.txt").delete();
            // The regular file is replaced by a symbolic link at the same path, so the second
            // commit changes only the entry's type. It yields a single Type Changed row rather
            // than a removal and an addition.
            Files.createSymbolicLink(new File(dir, "a.txt").toPath(), new File("b.txt").toPath());
            git.add().addFilepattern(".").call();
            git.commit().setMessage("second").call();
            List<ChangeItem> rows = ChangeItem.fromHeadCommit(git.getRepository());
            assertEquals("[Type Changed]", rows.stream().map(new WorktreeStateColumn()::formatValue).toList().toString());
        }
        IndexStateColumn index = new IndexStateColumn();
        // Two blob ids that differ in their first byte, aa before bb.
        BlobId low = BlobId.of(ObjectId.fromString("aa00000000000000000000000000000000000000"));
        BlobId high = BlobId.of(ObjectId.fromString("bb00000000000000000000000000000000000000"));
        // Descending order, so low compared with high gives a positive result. In ascending order
        // an id sorts before a missing (null) id.
        assertTrue(index.compareValues(unmerged(low), unmerged(high), false) > 0);
        assertTrue(index.compareValues(unmerged(low), unmerged(null), true) < 0);
        // With no ours id the text is plain "Unmerged" without a parenthesized id.
        assertEquals("Unmerged", index.formatValue(unmerged(null)));
    }

    /**
     * Builds an unmerged row at path u directly through the constructor; only the ours blob id
     * varies between calls.
     */
    static ChangeItem unmerged(BlobId ours) {
        return new ChangeItem(new ChangeItem.Node("u"), IndexStatus.UNMERGED, null, null, ours, "u", null, false);
    }
}
