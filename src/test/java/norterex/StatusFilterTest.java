/*
 * Checks a status filter against working-tree rows in OR and AND mode, and a status summary built
 * from the same rows, including its toString format. The rows come from
 * ChangeItemTest.workingTreeRows, built in a temporary directory.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusFilterTest {
    @Test
    void filterAndSummaryOverWorkingTreeRows(@TempDir File dir) throws Exception {
        List<ChangeItem> rows = ChangeItemTest.workingTreeRows(dir);
        // With the last argument false, a row matches if its index status is ADDED or its worktree
        // state is IGNORED.
        StatusFilter either = new StatusFilter(Set.of(IndexStatus.ADDED), Set.of(ContentState.IGNORED), null, false);
        assertEquals(List.of("new.txt", "x.log"), paths(rows, either));
        // AND mode needs a change too, which working-tree rows never have.
        StatusFilter all = new StatusFilter(Set.of(IndexStatus.ADDED), Set.of(ContentState.MODIFIED), Set.of(Change.MODIFIED), true);
        assertEquals(List.of(), paths(rows, all));
        assertTrue(all.matches(new ChangeKey(IndexStatus.ADDED), new ChangeDetails(ContentState.MODIFIED), Change.MODIFIED));
        // In AND mode a single differing part, here the worktree state, is enough to fail the
        // match.
        assertFalse(all.matches(new ChangeKey(IndexStatus.ADDED), new ChangeDetails(ContentState.IGNORED), Change.MODIFIED));
        assertEquals(List.of(), paths(rows, StatusFilter.MATCH_NOTHING));

        StatusSummary summary = new StatusSummary();
        for (ChangeItem row : rows) {
            summary.addIndexStatus(row.indexStatus());
            summary.addWorktreeStatus(row.worktreeState());
            summary.addChange(row.change());
        }
        assertTrue(summary.hasIndexStatusIn(Set.of(IndexStatus.STAGED, IndexStatus.COPIED)));
        // The rows include STAGED but not COPIED, and an empty set never matches.
        assertFalse(summary.hasIndexStatusIn(Set.of(IndexStatus.COPIED)));
        assertFalse(summary.hasIndexStatusIn(Set.of()));
        assertTrue(summary.hasWorktreeStatusIn(Set.of(ContentState.TYPE_CHANGED, ContentState.CONFLICT)));
        // Every state in the first set occurs in the summary, while TYPE_CHANGED from the second
        // does not, and that decides these two results.
        assertTrue(summary.hasOnlyWorktreeStatusIn(Set.of(ContentState.MISSING, ContentState.IGNORED)));
        assertFalse(summary.hasOnlyWorktreeStatusIn(Set.of(ContentState.MISSING, ContentState.TYPE_CHANGED)));
        // No working-tree row carries a change, so no change value is present.
        assertFalse(summary.hasChangeIn(EnumSet.allOf(Change.class)));
        String text = summary.toString();
        // The text reads "index(...), wt(...)"; the wrapping is cut off and the two lists are
        // compared as sets, so their order does not matter.
        String[] parts = text.substring("index(".length(), text.length() - 1).split("\\), wt\\(");
        assertEquals(Set.of("Added", "Removed", "Staged", "Renamed", "Unmerged"), Set.of(parts[0].split(", ")), text);
        assertEquals(Set.of("Modified", "Missing", "Removed", "Untracked", "Ignored", "Unchanged", "Conflict"),
            Set.of(parts[1].split(", ")), text);
        // Adding a change directly makes it show up even though the rows had none.
        summary.addChange(Change.RENAMED);
        assertTrue(summary.hasChangeIn(Set.of(Change.RENAMED)));
    }

    static List<String> paths(List<ChangeItem> rows, StatusMatcher matcher) {
        // Sorting makes the result independent of row order.
        return rows.stream().filter(r -> r.matches(matcher)).map(r -> r.node().path()).sorted().toList();
    }
}
