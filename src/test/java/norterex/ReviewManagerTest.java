/*
 * Tests the review database end to end: initializing and loading it, and adding, updating,
 * deleting and filtering entries along with their per-entry commit-refs. It also exchanges the
 * database with other clones through a shared bare remote, covering withheld entries, a rejected
 * push that is merged and retried, and pushed deletions. A property bag test checks serialization
 * and the content id. All tests work under one JUnit temporary directory: newRepository makes a
 * repository with one commit, and clone clones the bare repository "bare", creating it on first
 * use.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReviewManagerTest {
    /**
     * Wraps JGit's progress monitor that reports nothing, for the push and fetch calls.
     */
    private static final TaskMonitor MONITOR = TaskMonitorFactory.create(NullProgressMonitor.INSTANCE);
    /**
     * Clones name their source origin, so this key points every clone at the bare repository.
     */
    private static final RemoteKey ORIGIN = new RemoteKey("origin");

    @TempDir
    Path tmp;

    @Test
    void initializesAndLoadsTheDatabase() throws Exception {
        ReviewManager manager = new ReviewManager(new ContentProvider(newRepository("a")));
        // Before initialization getReviews throws, while loadReviews and getDatabaseHead return
        // null.
        assertThrows(ReadException.class, manager::getReviews);
        assertNull(manager.loadReviews());
        assertNull(manager.getDatabaseHead());

        assertTrue(manager.initialize("7", false));
        ReviewData data = manager.getReviews();
        assertEquals(data.getCommitHash(), manager.getDatabaseHead().getCommitHash());
        assertTrue(data.getRemoteKeys().isEmpty());
        // A second initialization returns false and keeps the existing database, as the unchanged
        // head below shows.
        assertFalse(manager.initialize("8", false));
        assertEquals(data.getCommitHash(), manager.loadReviews().getCommitHash());
        assertTrue(all(manager).isEmpty(), "README and UUID are no entries");
    }

    @Test
    void addsUpdatesDeletesAndFiltersEntries() throws Exception {
        ContentProvider provider = new ContentProvider(newRepository("a"));
        Repository repo = provider.getContext().getRepository();
        CommitHash commit = CommitHashes.fromObjectId(repo.resolve("HEAD"));
        BranchRef ref = BranchRef.create("refs/heads/feature/x");
        ReviewManager manager = new ReviewManager(provider);
        manager.initialize("1", true);

        // The path holds a non-ASCII letter and a space and must come back unchanged after the
        // update below.
        PullRequestData onFile = manager.addReview(ReviewAnchor.forCommit(commit), ReviewPath.parse("src/ä b.java"), "on file", Map.of("line", "3"));
        PullRequestData onCommit = manager.addReview(ReviewAnchor.forCommit(commit), null, "on commit", null);
        PullRequestData onRef = manager.addReview(ReviewAnchor.forRef(ref, commit), null, "pull request", Map.of("target", "refs/heads/master"));
        PullRequestData onReview = manager.addReview(ReviewAnchor.forReview(onRef.getReviewId()), ReviewPath.parse("docs"), "verdict", null);
        PullRequestData onName = manager.addReview(ReviewAnchor.forName("users"), ReviewPath.parse("alice"), "", Map.of("name", "Alice"));
        // Covers each anchor kind: a file of a commit, a commit, a ref, another review's id, and a
        // name.
        assertEquals(Set.of(onFile, onCommit, onRef, onReview, onName), all(manager));

        Set<String> none = Set.of();
        // An empty filter set selects nothing of its kind, so each query returns only the entries
        // matching its one non-empty set.
        assertEquals(Set.of(onFile, onCommit), read(manager, Set.of(commit), Set.of(), Set.of(), none));
        assertEquals(Set.of(onRef), read(manager, Set.of(), Set.of(ref), Set.of(), none));
        assertEquals(Set.of(onReview), read(manager, Set.of(), Set.of(), Set.of(onRef.getReviewId()), none));
        assertEquals(Set.of(onName), read(manager, Set.of(), Set.of(), Set.of(), Set.of("users")));
        assertEquals("Alice", read(manager, Set.of(), Set.of(), Set.of(), Set.of("users")).iterator().next().getContents().getProperty("name"));

        // A null anchor and path keep the entry's own, so the updated entry stays on the same
        // file.
        PullRequestData updated = manager.updateReview(onFile, null, null, "changed", Map.of("line", "4"));
        assertEquals(Set.of(updated, onCommit, onRef, onReview, onName), all(manager));
        assertEquals(ReviewPath.parse("src/ä b.java"), updated.getSubPath());

        // Each entry on a commit gets its own commit-ref, named by the commit and the review id.
        BranchRef commitRef = ReviewManager.commitRef(commit, onCommit.getReviewId());
        assertNotNull(repo.resolve(commitRef.getName()));
        manager.deleteReviews(List.of(onCommit, onName), null);
        assertEquals(Set.of(updated, onRef, onReview), all(manager));
        assertNull(repo.resolve(commitRef.getName()), "prune marker deletes the commit-ref");
        // The updated entry's commit-ref remains, because deleting prunes only the refs of the
        // deleted entries.
        assertNotNull(repo.resolve(ReviewManager.commitRef(commit, updated.getReviewId()).getName()));
    }

    @Test
    void syncsThroughARemote() throws Exception {
        ContentProvider a = clone("a");
        ContentProvider b = clone("b");
        Repository bare = new ContentProvider(tmp.resolve("bare").toFile()).getContext().getRepository();
        CommitHash commit = CommitHashes.fromObjectId(a.getContext().getRepository().resolve("HEAD"));

        ReviewManager managerA = new ReviewManager(a);
        managerA.initialize("1", false);
        PullRequestData fromA = managerA.addReview(ReviewAnchor.forCommit(commit), ReviewPath.parse("f.txt"), "from A", null);
        // The first push carries both the database ref and the commit-ref to the bare repository.
        assertTrue(managerA.pushReviews(ORIGIN, true, null, MONITOR));
        assertNotNull(bare.resolve("refs/meta/norterex/reviews"));
        assertNotNull(bare.resolve(ReviewManager.commitRef(commit, fromA.getReviewId()).getName()));

        ReviewManager.fetchReviewsFrom(ORIGIN, b, MONITOR);
        ReviewManager managerB = new ReviewManager(b);
        // B never calls initialize; after fetching, registering the remote is enough to read A's
        // entries.
        managerB.registerRemote(ORIGIN);
        assertEquals(Set.of(ORIGIN), managerB.getReviews().getRemoteKeys());
        assertEquals(Set.of(fromA), all(managerB));
        PullRequestData fromB = managerB.addReview(ReviewAnchor.forCommit(commit), null, "from B", Map.of("k", "v"));
        assertTrue(managerB.pushReviews(ORIGIN, false, null, MONITOR));

        ReviewManager.fetchReviewsFrom(ORIGIN, a, MONITOR);
        // Fetching only brings the remote data over; pullReviews then merges it into A's database.
        ReviewManager.pullReviews(ORIGIN, a);
        assertEquals(Set.of(fromA, fromB), all(managerA));
        Repository repoA = a.getContext().getRepository();
        assertNotNull(repoA.resolve(ReviewManager.commitRef(commit, fromB.getReviewId()).getName()), "commit-ref copied");

        managerA.clearReviewData();
        // Clearing removes every local ref under refs/meta/norterex/ and every origin fetch spec
        // that names norterex.
        assertTrue(repoA.getAllRefs().keySet().stream().noneMatch(r -> r.startsWith("refs/meta/norterex/")));
        for (RefSpec spec : new RemoteConfig(repoA.getConfig(), "origin").getFetchRefSpecs())
            assertFalse(spec.getSource().contains("norterex"), spec.toString());
        assertNull(managerA.loadReviews());
    }

    @Test
    void pushWithholdsEntriesOnCommitsTheRemoteLacks() throws Exception {
        ContentProvider a = clone("a");
        ReviewManager manager = new ReviewManager(a);
        manager.initialize("1", false);
        manager.pushReviews(ORIGIN, true, null, MONITOR);

        Git git = new Git(a.getContext().getRepository());
        Files.writeString(tmp.resolve("a/g.txt"), "local");
        git.add().addFilepattern("g.txt").call();
        CommitHash local = CommitHashes.fromObjectId(git.commit().setMessage("local").call());
        // origin/master exists on the remote, but the new local commit does not.
        CommitHash shared = CommitHashes.fromObjectId(git.getRepository().resolve("origin/master"));
        PullRequestData onLocal = manager.addReview(ReviewAnchor.forCommit(local), null, "local", null);
        PullRequestData onShared = manager.addReview(ReviewAnchor.forCommit(shared), null, "shared", null);
        // The push succeeds even though one entry stays behind.
        assertTrue(manager.pushReviews(ORIGIN, false, null, MONITOR));

        ContentProvider b = clone("b");
        ReviewManager.fetchReviewsFrom(ORIGIN, b, MONITOR);
        ReviewManager managerB = new ReviewManager(b);
        managerB.registerRemote(ORIGIN);
        // B sees only the entry on the shared commit, while A keeps both.
        assertEquals(Set.of(onShared), all(managerB));
        assertEquals(Set.of(onLocal, onShared), all(manager));
    }

    @Test
    void rejectedPushIsMergedAndRetried() throws Exception {
        ContentProvider a = clone("a");
        ContentProvider b = clone("b");
        ReviewManager managerA = new ReviewManager(a);
        managerA.initialize("1", false);
        managerA.pushReviews(ORIGIN, true, null, MONITOR);
        ReviewManager.fetchReviewsFrom(ORIGIN, b, MONITOR);
        ReviewManager managerB = new ReviewManager(b);
        managerB.registerRemote(ORIGIN);

        PullRequestData fromA = managerA.addReview(ReviewAnchor.forName("a"), null, "from A", null);
        // Both clones add an entry on the same database head, so whichever pushes second is not a
        // fast-forward.
        PullRequestData fromB = managerB.addReview(ReviewAnchor.forName("b"), null, "from B", null);
        assertTrue(managerB.pushReviews(ORIGIN, false, null, MONITOR));
        assertTrue(managerA.pushReviews(ORIGIN, false, null, MONITOR), "the first push is rejected, the retry goes through");
        assertEquals(Set.of(fromA, fromB), all(managerA));

        ReviewManager.fetchReviewsFrom(ORIGIN, b, MONITOR);
        ReviewManager.pullReviews(ORIGIN, b);
        // After fetching and pulling, B holds both entries as well.
        assertEquals(Set.of(fromA, fromB), all(managerB));
    }

    @Test
    void pushedDeletionPrunesTheRemoteCommitRef() throws Exception {
        ContentProvider a = clone("a");
        Repository bare = new ContentProvider(tmp.resolve("bare").toFile()).getContext().getRepository();
        ReviewManager manager = new ReviewManager(a);
        manager.initialize("1", true);
        CommitHash commit = CommitHashes.fromObjectId(a.getContext().getRepository().resolve("HEAD"));
        PullRequestData entry = manager.addReview(ReviewAnchor.forCommit(commit), null, "gone soon", null);
        // Two entries on the same commit, each with its own commit-ref, so deleting one must leave
        // the other in place.
        PullRequestData kept = manager.addReview(ReviewAnchor.forCommit(commit), null, "kept", null);
        manager.pushReviews(ORIGIN, true, null, MONITOR);
        String commitRef = ReviewManager.commitRef(commit, entry.getReviewId()).getName();
        assertNotNull(bare.resolve(commitRef));

        manager.deleteReviews(List.of(entry), null);
        assertTrue(manager.pushReviews(ORIGIN, false, null, MONITOR));
        // The pushed deletion also removes the commit-ref on the remote.
        assertNull(bare.resolve(commitRef));
        assertNotNull(bare.resolve(ReviewManager.commitRef(commit, kept.getReviewId()).getName()));
    }

    @Test
    void propertyBagRoundTripsWithAStableId() throws Exception {
        PullRequestId id = PullRequestId.generate();
        Map<String, String> properties = new HashMap<>();
        // The key and value hold '=', backslashes, a CR LF pair and a non-ASCII letter, all of
        // which must survive writing and reading.
        properties.put("a=b", "x\\n=\r\ny ü");
        // A null-valued property is dropped, so reading it back gives null.
        properties.put("gone", null);
        PropertyBag old = PropertyBag.create(id, "old", null);
        // The bag replaces old, whose id is recorded as a predecessor.
        PropertyBag bag = PropertyBag.createReplacing(id, "line 1\nline\\2 = ", properties, Set.of(old));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PropertyBag.write(bag, out);
        PropertyBag back = PropertyBag.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(PropertyBag.computeId(bag), PropertyBag.computeId(back));
        assertEquals("line 1\nline\\2 = ", back.getSummary());
        assertEquals("x\\n=\r\ny ü", back.getProperty("a=b"));
        assertNull(back.getProperty("gone"));
        assertEquals(Set.of(PropertyBag.computeId(old)), back.getPredecessorIds());
        // The same properties in reverse key order must give the same id, so the id does not
        // depend on map iteration order.
        Map<String, String> reversed = new TreeMap<>(Comparator.reverseOrder());
        reversed.putAll(properties);
        assertEquals(PropertyBag.computeId(bag), PropertyBag.computeId(PropertyBag.createReplacing(id, back.getSummary(), reversed, Set.of(old))));
        // Bags that differ only in their review id get different ids.
        assertNotEquals(PropertyBag.computeId(old), PropertyBag.computeId(PropertyBag.create(PullRequestId.generate(), "old", null)));
    }

    /**
     * Null filters read every entry, and the entries are compared as sets, so their order does not
     * matter.
     */
    private static Set<PullRequestData> all(ReviewManager manager) {
        return read(manager, null, null, null, null);
    }

    private static Set<PullRequestData> read(ReviewManager manager, Set<CommitHash> commits, Set<BranchRef> refs,
        Set<PullRequestId> ids, Set<String> names) {
        return new HashSet<>(manager.detectLocalCommits(commits, refs, ids, names, null));
    }

    private File newRepository(String name) throws Exception {
        File dir = tmp.resolve(name).toFile();
        try (Git git = Git.init().setDirectory(dir).call()) {
            Files.writeString(dir.toPath().resolve("f.txt"), "content");
            git.add().addFilepattern("f.txt").call();
            git.commit().setMessage("initial").call();
        }
        return dir;
    }

    /** A clone of the bare repository "bare" (made on first use), with it as origin. */
    private ContentProvider clone(String name) throws Exception {
        File bare = tmp.resolve("bare").toFile();
        // The seed repository with its one commit is cloned bare once, and every later clone in
        // the test shares it.
        if (!bare.exists())
            Git.cloneRepository().setURI(newRepository("seed").toURI().toString()).setBare(true).setDirectory(bare).call().close();
        File dir = tmp.resolve(name).toFile();
        // Cloning sets the bare repository as origin.
        Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(dir).call().close();
        return new ContentProvider(dir);
    }
}
