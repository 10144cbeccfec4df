/*
 * Exercises review entries stored in the review database of a fresh repository. It covers user
 * lists saved and looked up by login, name, alias or mention; pull requests and verdicts read back
 * and grouped into reviews per source and target branch; and the comment operation along with its
 * error path. Each test gets its own temporary repository, set up with a database by setUp. The
 * commit helpers write commits straight through an object inserter, and head() reads the database
 * ref so a test can tell whether a save produced a new commit.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Users, pull requests and comments stored in a review database of a temporary repository. */
class ReviewEntriesTest {
    /**
     * JUnit creates a new temporary directory for every test, so each test starts from an empty
     * repository.
     */
    @TempDir File dir;
    private ContentProvider provider;
    private ReviewManager mgr;
    /**
     * Counts the commits made so far and feeds the count into each message, so two commits with
     * the same tree and parents still get different ids.
     */
    private int commits;

    @BeforeEach
    void setUp() throws Exception {
        Git.init().setDirectory(dir).call().close();
        provider = new ContentProvider(dir);
        mgr = new ReviewManager(provider);
        // A first initialization returns true; the tests need the database to exist before they
        // add entries.
        assertTrue(mgr.initialize("1", false));
    }

    private CommitHash commit(CommitHash... parents) throws Exception {
        return commitTree(null, parents);
    }

    /** A commit of the tree, or of the empty tree for null. */
    private CommitHash commitTree(ObjectId tree, CommitHash... parents) throws Exception {
        try (ObjectInserter ins = provider.getContext().getRepository().newObjectInserter()) {
            CommitBuilder cb = new CommitBuilder();
            // An empty TreeFormatter gives the empty tree, so commit() makes commits that hold no
            // files.
            cb.setTreeId(tree != null ? tree : ins.insert(new TreeFormatter()));
            for (CommitHash p : parents)
                cb.addParentId(CommitHashes.toObjectId(p));
            PersonIdent who = new PersonIdent("T", "t@example.org");
            cb.setAuthor(who);
            cb.setCommitter(who);
            cb.setMessage("c" + commits++);
            ObjectId id = ins.insert(cb);
            // Flushing makes the inserted objects readable through the repository before the id is
            // returned.
            ins.flush();
            return CommitHashes.fromObjectId(id);
        }
    }

    private ObjectId head() throws Exception {
        // Resolves the review database ref; comparing this id before and after a save shows
        // whether the save wrote a commit.
        return provider.getContext().getRepository().resolve(ReviewManager.reviewsRef.getName());
    }

    private static PullRequestData byId(Collection<PullRequestData> all, PullRequestId id) {
        // Throws NoSuchElementException when no entry has the id, which fails the calling test.
        return all.stream().filter(e -> e.getReviewId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void usersAreSavedLoadedKeptDeletedAndFound() throws Exception {
        // The login "Bob" comes back as "bob"; the lookups below match on login, full name and
        // alias regardless of case.
        ReviewUser bob = ReviewUser.createWith("Bob", "Bob Smith", "bob@example.org", List.of("bobby"));
        ReviewUser amy = ReviewUser.createWith("amy", null, null, List.of());
        ReviewUsers.save(ReviewUsers.of(List.of(bob, amy)), mgr, PushOptions.DEFAULT);

        ReviewUsers loaded = ReviewUsers.load(mgr);
        assertEquals(2, loaded.getUsers().size());
        ReviewUser b = loaded.findUser("bob");
        assertEquals("bob", b.getLogin());
        assertEquals("Bob Smith", b.getName());
        assertEquals("bob@example.org", b.getContact());
        assertEquals(List.of("bobby"), b.getAliases());
        assertSame(b, loaded.findUser("bob smith"));
        assertSame(b, loaded.findUser("bobby"));
        assertSame(b, loaded.findUser("Bob"));
        // "@Bob." and "@bobby," both resolve to the same user, who is listed once; the unknown
        // "@nobody" and the lone "@" add nothing.
        assertEquals(List.of(b), loaded.findMentionedUsers("hi @Bob. and @bobby, @nobody @"));

        // Saving the users exactly as they were loaded must leave the database ref where it was.
        ObjectId before = head();
        ReviewUsers.save(loaded, mgr, PushOptions.DEFAULT);
        assertEquals(before, head());
        assertEquals(2, ReviewUsers.load(mgr).getUsers().size());

        // Saving a list without amy removes her from the database.
        ReviewUsers.save(ReviewUsers.of(List.of(b)), mgr, PushOptions.DEFAULT);
        // a note without a login path is no user
        mgr.addReview(ReviewAnchor.forName("users"), null, "", Map.of("name", "Ghost"));
        List users = ReviewUsers.load(mgr).getUsers();
        assertEquals(1, users.size());
        assertEquals("Bob Smith", ((ReviewUser) users.get(0)).getName());
    }

    @Test
    void userNoteWithInvalidPathIsSkipped() throws Exception {
        // the manager cannot write a note below users/.git, so its database tree is made by hand
        Repository repo = provider.getContext().getRepository();
        String reviewId = PullRequestId.generate().asString();
        PropertyBag bag = PropertyBag.create(PullRequestId.parse(reviewId), "", Map.of("name", "Git"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PropertyBag.write(bag, out);
        // The id is split into a two-character directory and the rest: for an id starting with
        // "ab", the note sits at global/users/.git/ab/<rest>/<bag id>.
        String path = "global/users/.git/" + reviewId.substring(0, 2) + "/" + reviewId.substring(2) + "/" + PropertyBag.computeId(bag);
        ObjectId obj;
        try (ObjectInserter ins = repo.newObjectInserter()) {
            obj = ins.insert(Constants.OBJ_BLOB, out.toByteArray());
            FileMode mode = FileMode.REGULAR_FILE;
            String[] names = path.split("/");
            // Builds the nested trees from the inside out. The first pass wraps the blob as a
            // regular file named by the last segment, each later pass wraps the previous tree as a
            // directory named by the segment before it, and the last pass yields a tree holding
            // only "global".
            for (int i = names.length - 1; i >= 0; i--) {
                TreeFormatter tree = new TreeFormatter();
                tree.append(names[i], mode, obj);
                obj = ins.insert(tree);
                mode = FileMode.TREE;
            }
            ins.flush();
        }
        RefUpdate update = repo.updateRef(ReviewManager.reviewsRef.getName());
        // The new commit has the current database head as its parent but carries only this
        // hand-made tree.
        update.setNewObjectId(CommitHashes.toObjectId(commitTree(obj, CommitHashes.fromObjectId(head()))));
        update.forceUpdate();

        // The entry is found under the name "users", yet loading users yields nobody, so the
        // ".git" segment is not taken as a login.
        assertEquals(1, mgr.detectLocalCommits(Set.of(), Set.of(), Set.of(), Set.of("users"), null).size());
        assertTrue(ReviewUsers.load(mgr).getUsers().isEmpty());
    }

    @Test
    void pullRequestsReadBackAndGroupIntoReviews() throws Exception {
        // base is a root commit, side is its child, and merge has both of them as parents.
        CommitHash base = commit(), side = commit(base), merge = commit(base, side);
        ReviewRepository me = new ReviewRepository("me", "Me");
        BranchRef feature = BranchRef.create("refs/heads/feature");
        BranchRef old = BranchRef.create("refs/heads/old");
        BranchRef master = BranchRef.create("refs/heads/master");

        // The arguments go target, head, target head, source head, repository, as the getters
        // checked below show.
        PullRequestEditor open = PullRequestEditor.create(master, merge, base, side, me);
        open.addAssignees(List.of("bob", "amy"));
        open.setIntegrationCommit(merge);
        // The carriage return and the line feed in the description each appear as a space in the
        // review's toString below.
        PullRequestId openId = mgr.addReview(ReviewAnchor.forRef(feature, side), null, "Open\r\nrequest", open.toMap()).getReviewId();
        PullRequestEditor closed = PullRequestEditor.create(master, side, base, side, me);
        closed.setClosed(true);
        PullRequestId closedId = mgr.addReview(ReviewAnchor.forRef(old, side), null, "Closed", closed.toMap()).getReviewId();
        // The verdict is anchored on the open pull request's id rather than on a branch.
        PullRequestId verdictId = mgr.addReview(ReviewAnchor.forReview(openId), null, "Fine",
            PullRequestSummary.create(me, side, ReviewVerdict.approved).toMap()).getReviewId();

        // Null filters read every entry in the database.
        Collection<PullRequestData> all = mgr.detectLocalCommits(null, null, null, null, null);
        PullRequestEditor back = PullRequestEditor.fromPullRequest(byId(all, openId));
        assertEquals(master, back.getTarget());
        assertEquals(List.of(merge), back.getHeads());
        assertEquals(base, back.getTargetHead());
        assertEquals(side, back.getSourceHead());
        assertEquals(List.of("bob", "amy"), back.getAssignees());
        assertEquals(merge, back.getIntegrationCommit());
        assertEquals(me, back.getRepository());
        assertFalse(back.isClosed());
        assertTrue(PullRequestEditor.fromPullRequest(byId(all, closedId)).isClosed());
        // A verdict entry is not a pull request, so no editor is built from it.
        assertNull(PullRequestEditor.fromPullRequest(byId(all, verdictId)));

        // The second argument is the source head to compare against. The verdict was given on
        // side, so it is current against side and outdated against base.
        PullRequestItem item = PullRequestItem.create(byId(all, verdictId), side);
        assertEquals(ReviewVerdict.approved, item.getKind());
        assertEquals(openId, item.getPullRequestId());
        assertEquals("Fine", item.getDescription());
        assertFalse(item.isOutdated());
        assertTrue(PullRequestItem.create(byId(all, verdictId), base).isOutdated());

        PullRequestReviews reviews = PullRequestReviews.create(all, me,
            List.of(new ReviewHeadInfo(feature, side)), provider.getContext());
        PullRequestDetails review = reviews.getReview(feature, master);
        assertEquals("[" + openId + "] refs/heads/feature->refs/heads/master: Open  request", review.toString());
        assertEquals(openId, review.getPullRequestId());
        assertEquals(1, review.getItems().size());
        // The closed pull request on old yields no review when looked up by branches. It is found
        // by id only when closed ones are included.
        assertNull(reviews.getReview(old, master));
        assertNull(reviews.findReview(closedId, false));
        assertEquals(closedId, reviews.findReview(closedId, true).getPullRequestId());
        assertEquals(2, reviews.getReviews(true).size());
        assertEquals(List.of(review), new ArrayList<>(reviews.getReviews(false)));

        CommitHash missing = CommitHashes.parse("0123456789012345678901234567890123456789");
        // Of the three hashes only merge is a merge commit, and its second parent side is
        // returned. The root commit base and the hash absent from the repository add nothing.
        assertEquals(List.of(side), PullRequestReviews.resolveMergeCommits(List.of(base, merge, missing), provider.getContext(), openId));
    }

    @Test
    void openPullRequestsOfOneBranchMergeAndEntriesNeedARepository() throws Exception {
        // a and b are sibling children of base.
        CommitHash base = commit(), a = commit(base), b = commit(base);
        ReviewRepository me = new ReviewRepository("me", "Me");
        BranchRef feature = BranchRef.create("refs/heads/feature");
        BranchRef master = BranchRef.create("refs/heads/master");
        PullRequestEditor mine = PullRequestEditor.create(master, b, base, b, me);
        mine.addAssignees(List.of("bob"));
        Map<String, String> mineMerged = new HashMap<>(mine.toMap());
        // Each pull request gets a merge-commit property equal to its own head.
        mineMerged.put("merge-commit", b.getHash());
        mgr.addReview(ReviewAnchor.forRef(feature, b), null, "Mine", mineMerged);
        PullRequestEditor alices = PullRequestEditor.create(master, a, base, a, new ReviewRepository("alice", "Alice"));
        alices.addAssignees(List.of("amy"));
        Map<String, String> alicesMerged = new HashMap<>(alices.toMap());
        alicesMerged.put("merge-commit", a.getHash());
        PullRequestId aliceId = mgr.addReview(ReviewAnchor.forRef(feature, a), null, "Alice's", alicesMerged).getReviewId();

        Map<String, String> orphan = new HashMap<>(mine.toMap());
        // Without a repository property the entry is not a pull request; the verdict below behaves
        // the same way.
        orphan.remove("repository");
        assertNull(PullRequestEditor.fromPullRequest(mgr.addReview(ReviewAnchor.forRef(feature, b), null, "Orphan", orphan)));
        Map<String, String> verdict = new HashMap<>(PullRequestSummary.create(me, a, ReviewVerdict.rejected).toMap());
        verdict.remove("repository");
        assertNull(PullRequestItem.create(mgr.addReview(ReviewAnchor.forReview(aliceId), null, "No", verdict), null));

        PullRequestReviews reviews = PullRequestReviews.create(mgr.detectLocalCommits(null, null, null, null, null),
            me, null, provider.getContext());
        // Two pull requests from feature to master form a single review, and the orphan is not
        // part of it, as the count of two below shows.
        assertEquals(1, reviews.getReviews(true).size());
        PullRequestDetails review = reviews.getReview(feature, master);
        // alice's repository sorts first, so her pull request leads the review
        assertEquals(aliceId, review.getPullRequestId());
        assertEquals(a, review.getSourceHead());
        // The heads of both pull requests are collected, a before b.
        assertEquals(List.of(a, b), review.getHeads());
        assertEquals(2, review.getReviews().size());
        // The verdict that lacks a repository does not become an item of the review.
        assertTrue(review.getItems().isEmpty());
        // Both carry a merge commit, and still every pull request's assignees are merged and this
        // repository counts as involved.
        assertEquals(List.of("amy", "bob"), review.getAssignees());
        assertTrue(review.isRepositoryInvolved());
    }

    @Test
    void commentOperationWritesEntryAndReportsReadErrors(@TempDir File empty) throws Exception {
        CommitHash c = commit();
        List<String> events = new ArrayList<>();
        ErrorReporter errors = (title, message, details) -> events.add("error: " + message);
        OperationContext cxt = new OperationContext(provider, new ReviewRepository("me", "Me"), () -> events.add("done"));
        new ReviewCommentOperation(c, 3, ReviewPath.parse("src/A.java"), "Fix this", cxt, errors).run();
        assertEquals(List.of("done"), events);

        PullRequestId prId = PullRequestId.generate();
        // A link entry on the same commit with no path, pointing at a newly generated pull request
        // id.
        mgr.addReview(ReviewAnchor.forCommit(c), null, "About the request", PullRequestLink.of(prId).toMap());
        Collection<PullRequestData> found = mgr.detectLocalCommits(Set.of(c), Set.of(), Set.of(), Set.of(), null);
        // The commit filter finds both the comment and the link, and their paths tell them apart.
        assertEquals(2, found.size());
        for (PullRequestData e : found) {
            assertEquals(c, e.getAnchor().getCommentRef());
            PullRequestLink link = PullRequestLink.fromPullRequest(e);
            if (e.getSubPath() == null) {
                assertEquals(prId, link.getPullRequestId());
            } else {
                assertNull(link);
                assertEquals(ReviewPath.parse("src/A.java"), e.getSubPath());
                assertEquals("Fix this", e.getContents().getSummary());
                // Line and repository are stored as string properties, with the repository taken
                // from the operation context.
                assertEquals("3", e.getContents().getProperty("line"));
                assertEquals("me", e.getContents().getProperty("repository"));
            }
        }

        // A second repository that has no review database.
        Git.init().setDirectory(empty).call().close();
        events.clear();
        OperationContext uninitialized = new OperationContext(new ContentProvider(empty), new ReviewRepository("me", "Me"), () -> events.add("done"));
        new ReviewCommentOperation(c, null, null, "x", uninitialized, errors).run();
        // The failure goes through the error callback, and the completion callback still runs
        // after it.
        assertEquals(List.of("error: Not initialized yet.", "done"), events);
    }
}
