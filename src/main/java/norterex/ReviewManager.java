/*
 * Stores code-review entries as blobs in the tree of a dedicated Git ref and keeps them in step
 * with remotes through per-remote tracking refs. Local edits such as initialize, addReviewWithId,
 * updateReview and deleteReviews go through writeReviewTree, which rebuilds the whole tree in
 * memory from the current head plus a path map and commits it on top. Reading walks the head tree,
 * optionally alongside other commits, and turns each path back into an anchor, review ID and
 * content ID through parseAnchor and parseReviewId, the inverse of buildReviewPath.
 * Synchronisation fetches into remotes/<id>/reviews, three-way merges that into the head, derives
 * a tracking commit holding what may be forwarded, pushes it, then pseudo-merges so the tracking
 * tip becomes an ancestor of the head. Commit-refs keep reviewed commits reachable: they are
 * created per review, mirrored from remotes, pushed, and pruned once every tracking tree matches
 * the head.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.internal.storage.file.ReflogWriter;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages code review data stored in a separate Git ref.
 *
 * <p>The tree of the review database contains the files {@code README} and {@code UUID},
 * the directory {@code options} and the anchor directories {@code commit}, {@code ref},
 * {@code note} and {@code global}. Below an anchor, entries are stored either in the
 * category {@code f} (with a sub-path) or {@code h}, followed by the split review ID and
 * the content ID.
 */
public class ReviewManager {

    /**
     * Code reviews are backed by a Git repository. This is the ref that holds the
     * tree with the review data.
     *
     * <p>In addition to storing review data, for each remote a branch is created that
     * stores the data of the remote. That branch is under
     * {@code refs/meta/norterex/remotes/<remoteid>/reviews}.
     */
    public static final BranchRef reviewsRef = BranchRef.create("refs/meta/norterex/reviews");

    private static final Logger LOG = LoggerFactory.getLogger("norterex.review");
    /**
     * Top-level file names and anchor directory names of the database tree; parseAnchor matches
     * the first path segment against commitName, refName, noteName and globalName, and
     * buildReviewPath writes them as the first segment.
     */
    private static final ReviewPath readmeName = ReviewPath.parse("README");
    private static final ReviewPath uuidName = ReviewPath.parse("UUID");
    private static final ReviewPath commitName = ReviewPath.parse("commit");
    private static final ReviewPath globalName = ReviewPath.parse("global");
    private static final ReviewPath noteName = ReviewPath.parse("note");
    private static final ReviewPath refName = ReviewPath.parse("ref");
    /**
     * Category segments that follow a commit, ref or note anchor: f is followed by the reviewed
     * sub-path, h marks an entry without a sub-path; collectCommits skips any other category with
     * a warning.
     */
    private static final ReviewPath fileCategory = ReviewPath.parse("f");
    private static final ReviewPath headCategory = ReviewPath.parse("h");

    /**
     * Files directly below this directory count as special paths, so reading, comparing and
     * forwarding treat them like top-level files instead of reviews.
     */
    private static final ReviewPath optionsName = ReviewPath.parse("options");

    /** If present, commit-refs of deleted reviews are deleted as well. */
    private static final ReviewPath pruneCommitRefsName = ReviewPath.child(optionsName, "prune-commit-refs");

    /**
     * Read once when the class loads; when set, pushReviews proceeds even without a tracking ref
     * or createRemote, and the flag is passed to the first push attempt.
     */
    private static final boolean forcePushToRemote =
        // push to review server if it only exists locally
        Bootstrap.getBoolean("debug.core.review.forcePushToRemote", false);

    /**
     * Delegates to JGit's SystemReader path check, which throws CorruptObjectException for names
     * Git rejects; the message is logged at warn level and the caller only sees false.
     */
    public static boolean isValidPath(ReviewPath path) {
        try {
            SystemReader.getInstance().checkPath(path.getPath());
        } catch (CorruptObjectException e) {
            LOG.warn(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Merges the reviews of the given remote into the local database. Nothing is done if the
     * local review database does not exist.
     *
     * @see #mergeRemoteReviews
     */
    public static void pullReviews(@NotNull Remote remote, @NotNull ContentProvider contentProvider) throws ReadException {
        // A fresh manager wraps the provider; the load only serves as an existence check for the
        // local database.
        ReviewManager reviewManager = new ReviewManager(contentProvider);
        try {
            final ReviewData reviewData = reviewManager.loadReviews();
            // A null result means refs/meta/norterex/reviews is absent locally, so there is
            // nothing to merge into.
            if (reviewData == null) return;
        } catch (ReadException e) {
            // Load failures are logged and swallowed, so a thrown ReadException can only come from
            // the merge below.
            LOG.error(e.getMessage());
            return;
        }
        // Merges whatever the tracking ref already holds; no fetch happens here.
        reviewManager.mergeRemoteReviews(remote);
    }

    /**
     * Fetches the review data from the given remote.
     */
    public static void fetchReviewsWithSource(@NotNull Remote remote, @NotNull RepoSource repoSource, @NotNull TaskMonitor monitor) throws ReadException {
        // Unlike getRemoteId, whose result is null-checked elsewhere, obtainRemoteId is used
        // directly; the fetch then targets that ID's tracking ref and commit-ref namespace.
        final RemoteId remoteId = ReviewConfigs.obtainRemoteId(remote, repoSource.getContext());
        fetchReviewRefs(remote, remoteReviewsRef(remoteId), remoteId, repoSource, monitor);
    }

    /**
     * {@link #fetchReviewsWithSource} with a repo source for the given content provider.
     */
    public static void fetchReviewsFrom(@NotNull Remote remote, @NotNull ContentProvider contentProvider, @NotNull TaskMonitor monitor) throws ReadException {
        fetchReviewsWithSource(remote, new RepoSourceAdapter(contentProvider), monitor);
    }

    /**
     * Fetches reviews from the given remote, logging a failure instead of throwing.
     */
    public static void fetchReviewsQuietly(@NotNull Remote remote, @NotNull ContentProvider contentProvider, @NotNull TaskMonitor monitor) {
        try {
            // Only ReadException is caught; runtime exceptions, such as the ReviewRuntimeException
            // from commitFetchSpec, still propagate.
            fetchReviewsWithSource(remote, new RepoSourceAdapter(contentProvider), monitor);
        } catch (ReadException e) {
            LOG.warn("Could not fetch review data from " + remote.getName() + " - ignored.", e);
        }
    }

    /*
     * STATIC CONVENIENCE LAYER
     */

    static BranchRef commitRef(@NotNull CommitHash commitHash, @NotNull PullRequestId id) {
        // Both the commit hash and the review ID are split after two characters, so hash a1b2c3
        // and ID ff0011 give refs/meta/norterex/commits/a1/b2c3/ff/0011; copyCommitRefs and
        // pruneObsoleteRefs rely on this four-segment suffix.
        return BranchRef.create("refs/meta/norterex/commits/" + toPathString(commitHash.getHash()) + "/" + toPathString(id.asString()));
    }

    static BranchRef remoteReviewsRef(RemoteId remoteId) {
        // Example: remote ID r1 gives refs/meta/norterex/remotes/r1/reviews. getRemoteReviewRefs
        // parses this form back.
        return BranchRef.create("refs/meta/norterex/remotes/" + remoteId.toString() + "/" + "reviews");
    }


    /*
     * INSTANCE LEVEL
     */

    public ReviewManager(@NotNull ContentProvider contentProvider) {
        // The repo source is the only state kept; every operation asks it for a fresh context,
        // repository and config.
        this(new RepoSourceAdapter(contentProvider));
    }

    public ReviewManager(@NotNull RepoSource repoSource) {
        this.repoSource = repoSource;
    }

    /**
     * @return {@code null} if the review database does not yet exist, the review data otherwise
     */
    public ReviewData loadReviews() throws ReadException {
        RepoContext repoContext = repoSource.getContext();
        Repository repo = repoContext.getRepository();
        try {
            // Resolving the literal ref name yields null for a missing database instead of
            // throwing.
            final ObjectId reviewsId = repo.resolve("refs/meta/norterex/reviews");
            if (reviewsId == null)
                return null;

            final CommitHash reviewsCommitHash = CommitHashes.fromObjectId(reviewsId);

            // build remote keys
            ReviewConfigs reviewConfigs = ReviewConfigs.load(repoContext, repoSource.getRemoteSettings());

            // A remote's key is added only when it is fully set up: it has a remote ID, both the
            // review and the commit-ref fetch specs are configured, and its tracking ref has been
            // fetched.
            Set<RemoteKey> remoteKeys = new HashSet<>();
            final StoredConfig repoConfig = repoContext.getConfig();

            for (RemoteEntry remoteEntry : reviewConfigs.getRemotes()) {
                final RemoteId remoteId = ReviewConfigs.getRemoteId(remoteEntry, repoContext);
                if (remoteId == null)
                    continue;

                final BranchRef reviewRef = remoteReviewsRef(remoteId);
                final RefSpec reviewSpec = toFetchSpec(reviewRef).toRefSpec();
                final RefSpec commitSpec = commitFetchSpec(remoteId).toRefSpec();

                final RemoteConfig remoteConfig;
                try {
                    // A remote whose config cannot be parsed into a RemoteConfig is logged and
                    // left out instead of failing the whole load.
                    remoteConfig = new RemoteConfig(repoConfig, remoteEntry.getName());
                } catch (URISyntaxException e) {
                    LOG.error(e.getMessage(), e);
                    continue;
                }
                // check to see if all fetch refspecs are present
                List<RefSpec> fetchRefs = remoteConfig.getFetchRefSpecs();
                // The configured specs are compared by RefSpec equality with the specs
                // configureRemote adds, so both must be present as built there.
                if (!fetchRefs.contains(reviewSpec) || !fetchRefs.contains(commitSpec)) {
                    // the refspec is not existing (yet)
                    LOG.warn("Remote '" + remoteEntry.getName() + "' has ID, but is missing refspecs.");
                    continue;
                }
                if (repo.resolve(reviewRef.getName()) == null)
                    continue; // remote ref was not pulled yet

                // The key name of the remote is stored, not its ID; getRemoteReviewRefs keys
                // tracking refs the same way.
                remoteKeys.add(new RemoteKey(remoteEntry.getKeyName()));
            }
            // The commit hash is the local head at load time; the keys tell which remotes can be
            // compared against it.
            return new ReviewData(reviewsCommitHash, remoteKeys);
        } catch (IOException e) {
            // I/O failures from resolving refs are rethrown as ReadException.
            throw new ReadException(e);
        }
    }

    /**
     * Warning: if no remote is registered for the local repository, this will be an empty set.
     */
    @NotNull
    public Set<RemoteKey> getReviewRemotes() {
        // The keys come from existing tracking refs, not from configuration, so a remote with an
        // ID but no fetched tracking ref is absent.
        return Collections.unmodifiableSet(getRemoteReviewRefs().keySet());
    }

    /**
     * @return review data if exists
     * @throws ReadException if not yet exists
     */
    @NotNull
    public ReviewData getReviews() throws ReadException {
        final ReviewData reviewData = loadReviews();
        if (reviewData == null)
            throw new ReadException("Review system is not yet initialized.");
        return reviewData;
    }

    /**
     * Initializes the review database. The initialisation will be skipped if there is
     * already a database existing.
     *
     * <p>This creates the review database but doesn't fetch contents from the server.
     * For a fetch/pull, use {@link #mergeRemoteReviews} or {@link #fetchReviewsFrom}.
     *
     * @return {@code true} iff the review database is initialized by this call,
     *      false if one already existed prior to this call
     */
    public boolean initialize(String buildNumber, boolean usePruneCommitRefs) throws ReadException {
        RepoContext repoContext = repoSource.getContext();
        Repository repo = repoContext.getRepository();
        try {
            // Only this existence check guards against re-initialising; an existing database is
            // left untouched and false is returned.
            if (repo.resolve("refs/meta/norterex/reviews") != null)
                return false; // the repo is already initialized
            Map<ReviewPath, byte[]> contents = new HashMap<>();

            // The README text only carries the build number; top-level files are special paths, so
            // it is never read as a review.
            contents.put(readmeName, ("This is the database for NorteRex's commit reviews.\n"
                + "It has been created with build #" + buildNumber).getBytes());
            // UUID holds a newly generated PullRequestId in its string form.
            contents.put(uuidName, PullRequestId.generate().asString().getBytes());
            // The prune marker is an empty file; hasPruneMarker only tests whether it is present
            // under options.
            if (usePruneCommitRefs)
                contents.put(pruneCommitRefsName, new byte[0]);

            // With no head yet, writeReviewTree writes a root commit holding just these files.
            writeReviewTree(contents, repo, "Initialization");
            return true;
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Creates the local review database from the review ref of the given remote and
     * configures the remote for fetching review data.
     *
     * @return the remote-id (not to be confused with the remote key)
     */
    public RemoteId registerRemote(@NotNull Remote remote) throws ReadException {
        RepoContext repoContext = repoSource.getContext();
        Repository repository = repoContext.getRepository();
        try {
            // Registration only seeds a missing database; with an existing one, mergeRemoteReviews
            // is the way to take in remote data.
            if (repository.resolve("refs/meta/norterex/reviews") != null)
                throw new ReadException("Ref 'refs/meta/norterex/reviews' already exists.");

            // find remote-id ref
            RemoteId remoteId = ReviewConfigs.obtainRemoteId(remote, repoContext);
            final BranchRef remoteRef = remoteReviewsRef(remoteId);
            final String remoteRefName = remoteRef.getName();
            // The tracking ref must already have been fetched, for example by
            // fetchReviewsWithSource, because the local database is copied from it.
            if (repository.resolve(remoteRefName) == null)
                throw new ReadException("Ref '" + remoteRefName + "' does not exist.");

            // The local head is set to the tracking tip itself, so both start as the same commit
            // and later ancestry checks hold; true also writes a reflog entry.
            updateRef("refs/meta/norterex/reviews", repository.getRef(remoteRefName).getObjectId(), repository, true);

        } catch (IOException e) {
            throw new ReadException(e);
        }
        // The config is changed only after the ref exists, so a failure here leaves a created
        // database without fetch specs.
        configureRemote(remote, repoContext);
        // successfully created the ref at this point
        RemoteId remoteId = Checks.notNull(ReviewConfigs.getRemoteId(remote, repoContext));

        // Mirrors the remote's commit-refs into the global namespace so commits referenced by the
        // copied database get local refs.
        copyCommitRefs(remoteId, repoContext);
        return remoteId;
    }

    /**
     * Removes entire review part for the given repository, meaning includes all information that
     * may have been pulled form the server
     */
    public void clearReviewData() throws ReadException {
        RepoContext repoContext = repoSource.getContext();
        Repository repository = repoContext.getRepository();
        try {
            // delete refs
            final Set<String> refNames = repository.getAllRefs().keySet();
            for (String refName : refNames) {
                // Matching by prefix removes the database ref, every remote tracking ref and every
                // commit-ref, local and mirrored; deletion is forced whatever the ref points at.
                if (refName.startsWith("refs/meta/norterex/reviews") || refName.startsWith("refs/meta/norterex/remotes/")
                    || refName.startsWith("refs/meta/norterex/commits/")) {
                    deleteRef(refName, repository);
                }
            }
            // remove config sections
            final StoredConfig repoConfig = repoContext.getConfig();

            // Every remote section is rewritten, including those that never had review specs.
            Set<String> remoteSections = repoConfig.getSubsections("remote");
            for (String remoteSection : remoteSections) {
                RemoteConfig remoteConfig = new RemoteConfig(repoConfig, remoteSection);

                // The spec list is copied first because removeFetchRefSpec changes the list being
                // iterated.
                for (RefSpec spec : new ArrayList<>(remoteConfig.getFetchRefSpecs()))
                    if (spec.getSource().startsWith("refs/meta/norterex/reviews")
                        || spec.getSource().startsWith("refs/meta/norterex/commits/"))
                        remoteConfig.removeFetchRefSpec(spec);
                remoteConfig.update(repoConfig);
            }
            // A single save at the end; if something fails earlier the refs are already deleted
            // but the config is unchanged.
            repoConfig.save();
        } catch (IOException | URISyntaxException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Returns the commit referenced by {@link #reviewsRef}, null if the reference does not exist.
     */
    @Nullable
    public Commit getDatabaseHead() throws ReadException {
        // Both checks return null for a missing database; the first goes through the repository,
        // the second through the context's resolve of reviewsRef.
        if (loadReviews() == null)
            return null;
        RepoContext repoContext = repoSource.getContext();
        CommitHash headHash = repoContext.resolve(reviewsRef);
        if (headHash == null)
            return null;
        return repoContext.getCommit(headHash);
    }

    /**
     * Collects the reviews of the local database head, compared with the remote review heads
     * which have been merged into it.
     *
     * @param commitHashes the review commits to filter by, or null to include any
     */
    @NotNull
    public Collection<PullRequestData> detectLocalCommits(Set<CommitHash> commitHashes,
        Set<BranchRef> refs, Set<PullRequestId> ids, Set<String> names, RemoteKey remoteKey) throws ReadException {
        RepoContext repoContext = repoSource.getContext();
        Repository repo = repoContext.getRepository();
        try {
            // Throws ReadException when the database is not initialised.
            final ObjectId headId = resolveReviewHead(repo);
            final RevWalk walk = new RevWalk(repo);
            final Map<RemoteKey, BranchRef> remoteRefs = getRemoteReviewRefs();
            List<CommitSource> otherProviders = new ArrayList<>();

            for (Map.Entry<RemoteKey, BranchRef> entry : remoteRefs.entrySet()) {
                BranchRef reviewRemoteTip = entry.getValue();
                // A non-null remoteKey narrows the comparison to that one remote.
                if (remoteKey != null && !Comparisons.equal(entry.getKey(), remoteKey))
                    continue;
                // Only tracking tips that are ancestors of the local head become compare sources;
                // others are skipped with a warning.
                if (!walk.isMergedInto(walk.parseCommit(CommitHashes.toObjectId(repoContext.resolveExisting(reviewRemoteTip))),
                        walk.parseCommit(headId))) {
                    LOG.warn(entry.getKey() + " is not merge into the local review database head, "
                        + "ignoring for local commit detection.");
                    continue;
                }
                // Each accepted tip is wrapped with its remote key so collectCommits can report
                // which remotes differ.
                otherProviders.add(
                    new LocalCommitRef(entry.getKey(), repoContext.resolveExisting(reviewRemoteTip)));
            }
            return collectCommits(new CommitAnchor(CommitHashes.fromObjectId(headId)), otherProviders,
                commitHashes, refs, ids, names);
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Examines a commit and returns the reviews stored in its tree.
     *
     * @param head              the commit to examine
     * @param compareCommits    multiple sources to check for entries that the head tree doesn't
     *                          contain
     * @param commitHashes      the review commits to filter by, or null to include any
     */
    @NotNull
    public Collection<PullRequestData> collectCommits(@NotNull CommitSource head,
        @NotNull List<CommitSource> compareCommits, Set<CommitHash> commitHashes, Set<BranchRef> refs,
        Set<PullRequestId> ids, Set<String> names) throws ReadException {
        // Keyed by content ID, the last path segment; a multimap because several entries can share
        // one content ID.
        MultiMap<String, PullRequestData> reviewsByContentId = MultiMap.create();
        // Maps each predecessor content ID to the review whose content lists it; when two contents
        // list the same predecessor, the last one walked wins.
        Map<String, PullRequestData> reviewsByPredecessorId = new HashMap<>();

        final Repository repo = repoSource.getContext().getRepository();
        try {
            final RevWalk walk = new RevWalk(repo);
            // The head is added first; each compare tree gets the next index, recorded in
            // providerByTree so results can be mapped back to their source.
            final RevCommit headCommit = walk.parseCommit(CommitHashes.toObjectId(head.getCommitHash()));

            final TreeWalk treeWalk = new TreeWalk(repo);
            final int headTree = treeWalk.addTree(headCommit.getTree());
            Map<Integer, CommitSource> providerByTree = new HashMap<>();

            for (final CommitSource provider : compareCommits) {
                final RevCommit compareCommit = walk.parseCommit(CommitHashes.toObjectId(provider.getCommitHash()));
                final int treeIndex = treeWalk.addTree(compareCommit.getTree());
                providerByTree.put(treeIndex, provider);
            }

            // A recursive walk yields files only; with several trees it visits a path present in
            // any of them, and trees lacking it report the zero id.
            treeWalk.setRecursive(true);
            while (treeWalk.next()) {
                // Raw path bytes are decoded with PathCodec, the inverse of the encode used by
                // writeReviewTree.
                final ReviewPath name = ReviewPath.parse(PathCodec.decode(treeWalk.getRawPath()));
                // Top-level files and option markers carry no review.
                if (isSpecialPath(name))
                    continue;

                // The anchor prefix is stripped; filePath is the rest, starting with the category
                // for commit, ref and note anchors or directly with the sub-path for name anchors.
                Pair<ReviewPath, ReviewAnchor> fileAnchorPair = parseAnchor(name);
                if (fileAnchorPair == null)
                    continue;
                ReviewPath filePath = fileAnchorPair.getFirst();
                ReviewAnchor anchor = fileAnchorPair.getSecond();

                // dismiss commit and ref not in commitHashes set if any
                if (
                    // dismiss ones not in set
                    anchor.getRef() == null && anchor.getCommitHash() != null && commitHashes != null
                        && !commitHashes.contains(anchor.getCommitHash()) ||
                    // dismiss refs not in set
                    anchor.getRef() != null && refs != null && !refs.contains(anchor.getRef()) ||
                    // dismiss ids not in set
                    anchor.getReviewId() != null && ids != null && !ids.contains(anchor.getReviewId()) ||
                    // dismiss names not in set
                    anchor.getName() != null && names != null && !names.contains(anchor.getName()))
                    continue;

                // track which compared trees lack or additionally contain this entry
                ObjectId firstId = treeWalk.getObjectId(headTree);
                // firstId starts as the head's blob and is replaced by the first compare tree
                // holding the path when the head lacks it, so entries present only elsewhere can
                // still be read.
                boolean firstIdPresent = !isZeroId(firstId);

                // Sources lacking the head's entry go into refsWithOtherContent, sources holding
                // an entry the head lacks go into refsWithSameContent; a source matching the
                // head's presence lands in neither, and both sets stay null when no source
                // differs.
                Set<CommitSource> refsWithSameContent = null;
                Set<CommitSource> refsWithOtherContent = null;
                // Indices run from 0 to getTreeCount() minus one, so every index except headTree
                // belongs to a compare source.
                for (int i = 0; i < treeWalk.getTreeCount(); ++i) {
                    if (i == headTree)
                        continue;

                    // Every non-head index was registered above; notNull asserts that.
                    CommitSource src = Checks.notNull(providerByTree.get(i));
                    ObjectId otherId = treeWalk.getObjectId(i);
                    boolean otherIdPresent = !isZeroId(otherId);

                    if (firstIdPresent && !otherIdPresent) {
                        // other lacks this entry
                        if (refsWithOtherContent == null)
                            refsWithOtherContent = new HashSet<>();
                        refsWithOtherContent.add(src);
                    } else if (!firstIdPresent && otherIdPresent) {
                        if (refsWithSameContent == null)
                            refsWithSameContent = new HashSet<>();
                        refsWithSameContent.add(src);
                    }
                    if (isZeroId(firstId) && !isZeroId(otherId))
                        firstId = otherId;
                }

                Checks.notNull(firstId);
                boolean hasField;
                // Name anchors have no category segment, so their rest is treated as having a
                // sub-path whenever the anchor has a name.
                if (anchor.getName() != null) {
                    hasField = true;
                } else {
                    ReviewPath categoryName = filePath.getFirst();
                    if (categoryName == null) {
                        LOG.warn("Could not extract category from '" + filePath + "'.");
                        continue;
                    }
                    // f means a sub-path follows and is stripped of the category; h means none;
                    // anything else is logged and skipped.
                    hasField = fileCategory.equals(categoryName);
                    if (hasField)
                        filePath = filePath.relativeTo(categoryName);
                    else if (!headCategory.equals(categoryName)) {
                        LOG.warn("Unknown category path '" + categoryName + "'.");
                        continue;
                    }
                }

                // After the category is stripped, filePath ends with <id2>/<idrest>/<contentId>,
                // so three parent steps reach the sub-path: src/Main.java/ff/0011/<cid> gives
                // src/Main.java.
                ReviewPath subPath = null;
                if (hasField) {
                    ReviewPath lengthName = filePath.getParent();
                    ReviewPath middleNameIndex = lengthName == null ? null : lengthName.getParent();
                    subPath = middleNameIndex == null ? null : middleNameIndex.getParent();
                }

                {
                    // firstId may be a compare tree's blob when the head lacks the path.
                    final PropertyBag contents = readReviewData(firstId, repo);
                    // dismiss entries whose content does not match their ID
                    final String contentsHash = filePath.getName();
                    final String expectedHash = PropertyBag.computeId(contents);
                    if (!Comparisons.equal(contentsHash, expectedHash)) {
                        LOG.warn("Read content has different ID for '" + filePath + "'.");
                        continue;
                    }
                    // parseReviewId reads the review ID from the two segments above the content
                    // ID.
                    PullRequestData pullRequestData =
                        new PullRequestData(parseReviewId(filePath), anchor, subPath,
                        contents, refsWithOtherContent, refsWithSameContent);
                    reviewsByContentId.put(expectedHash, pullRequestData);
                    for (String predecessorId : contents.getPredecessorIds())
                        reviewsByPredecessorId.put(predecessorId, pullRequestData);
                }
            }
            treeWalk.close();
            walk.close();
        } catch (IOException e) {
            throw new ReadException(e);
        }

        // drop contents which have been replaced by a later content of the same review
        for (String existingId : reviewsByPredecessorId.keySet()) {
            PullRequestData referredReview = reviewsByPredecessorId.get(existingId);
            // A copy is iterated because entries are removed from the multimap inside the loop.
            for (PullRequestData existingReview : new HashSet<>(reviewsByContentId.get(existingId)))
                if (Comparisons.equal(existingReview.getReviewId(), referredReview.getReviewId()))
                    reviewsByContentId.remove(existingId, existingReview);
        }

        // convert to unique reviews
        Set<PullRequestData> uniqueReviews = new HashSet<>();
        // Flattening into a HashSet collapses entries that are equal under PullRequestData
        // equality.
        for (String contentId : reviewsByContentId.keySet()) {
            uniqueReviews.addAll(reviewsByContentId.get(contentId));
        }
        return uniqueReviews;
    }

    /** @see #addReviewWithId */
    public PullRequestData addReview(
        @NotNull ReviewAnchor reviewAnchor,
        ReviewPath subPath,
        @NotNull String summary,
        Map<String, String> options) throws ReadException {
        // Generates a new review ID; addReviewWithId lets callers supply their own.
        return addReviewWithId(PullRequestId.generate(), reviewAnchor, subPath, summary, options);
    }

    /**
     * Adds a review.
     *
     * @param reviewAnchor the location this review applies to
     * @param subPath the optional subpath of the review anchor, may be {@code null}
     * @param summary a very short summary of the change
     */
    public PullRequestData addReviewWithId(
        @NotNull PullRequestId reviewId,
        @NotNull ReviewAnchor reviewAnchor,
        ReviewPath subPath,
        @NotNull String summary,
        Map<String, String> options) throws ReadException {
        // The stored content is built from ID, summary and options; the two null sets carry no
        // comparison data for a new entry.
        final PullRequestData pullRequestData =
            new PullRequestData(reviewId, reviewAnchor, subPath, PropertyBag.create(reviewId, summary, options), null, null);

        // actually write data
        RepoContext repoContext = repoSource.getContext();
        Repository repo = repoContext.getRepository();
        try {
            // Called for its exception only: an uninitialised database fails here, whereas
            // writeReviewTree would otherwise create a root commit.
            resolveReviewHead(repo);
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            PropertyBag.write(pullRequestData.getContents(), outStream);
            // A single-entry map adds one blob; its path embeds the content ID, so equal content
            // for the same review and anchor lands on the same path.
            writeReviewTree(Collections.<ReviewPath, byte[]>singletonMap(buildReviewPath(pullRequestData),
                outStream.toByteArray()), repo, describeReview(pullRequestData, "Add"));
        } catch (IOException e) {
            throw new ReadException(e);
        }

        // update anchor pseudo-refs
        final CommitHash commitHash = reviewAnchor.getCommitHash();
        // Creates the commit-ref refs/meta/norterex/commits/<hash split>/<id split> pointing at
        // the reviewed commit. The commit is then reachable from a ref that the commit-ref fetch
        // and push specs transfer. Ref anchors carry a commit hash, so they get such a ref too.
        if (commitHash != null) {
            final BranchRef pseudoName = commitRef(commitHash, reviewId);
            try {
                // false only skips the reflog entry; updateRef still forces the change and
                // verifies the ref afterwards.
                updateRef(pseudoName.getName(), CommitHashes.toObjectId(commitHash),
                    repoContext.getRepository(), false);
            } catch (IOException e) {
                throw new ReadException(e);
            }
        }

        return pullRequestData;
    }

    /**
     * Deletes field notes.
     *
     * @param commitMessage a short commit message, or null for an automatic summary.
     */
    public void deleteReviews(@NotNull Collection<PullRequestData> pullRequestData, String commitMessage) throws ReadException {
        // An empty collection returns at once, so neither the initialisation check nor a commit
        // happens.
        if (pullRequestData.isEmpty())
            return;
        RepoContext repoContext = repoSource.getContext();
        Repository repo = repoContext.getRepository();
        try {
            // Fails on an uninitialised database before any commit is built.
            resolveReviewHead(repo);

            // The generated message grows until it passes 256 characters, then gets a single ...
            // and later reviews only contribute their paths for deletion.
            StringBuilder commitMessageGen = new StringBuilder();
            commitMessageGen.append("Delete ");
            final Map<ReviewPath, byte[]> pathMap = new HashMap<>();
            boolean done = false;
            for (PullRequestData review : pullRequestData) {
                final ReviewPath path = buildReviewPath(review);
                // A null value marks the path for deletion in writeReviewTree; every review's path
                // is collected, even after the message is full.
                pathMap.put(path, null);
                if (done)
                    continue;
                if (commitMessageGen.length() > 256) {
                    commitMessageGen.append("...");
                    done = true;
                    continue;
                }
                // The message starts as Delete with 7 characters, so a greater length means an
                // item was already appended and needs a separator.
                if (commitMessageGen.length() > 7)
                    commitMessageGen.append(", ");
                commitMessageGen.append(describeAnchor(review.getAnchor()));
                if (path != null) {
                    commitMessageGen.append(", ");
                    commitMessageGen.append(path.getPath());
                }
                commitMessageGen.append(": ");
                // Each summary is cut to 64 characters by Strings.abbreviate.
                commitMessageGen.append(Strings.abbreviate(review.getContents().getSummary(), 64));
            }
            // actually write data
            writeReviewTree(pathMap, repo, commitMessage == null ? commitMessageGen.toString() : commitMessage);

            // delete commit-refs if pruning is enabled
            if (hasPruneMarker(repoContext)) {
                // Commit-refs are removed only when the database head, read after the delete
                // commit, carries the prune marker; otherwise they stay and keep their commits
                // reachable.
                for (PullRequestData review : pullRequestData) {
                    final CommitHash commitHash = review.getAnchor().getCommitHash();
                    if (commitHash != null) {
                        // The ref name is derived from the anchor commit and review ID exactly as
                        // addReviewWithId creates it.
                        deleteRef(commitRef(commitHash, review.getReviewId()).getName(), repo);
                    }
                }
            }
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Updates field notes.
     *
     * @return the updated note
     */
    public PullRequestData updateReview(
        @NotNull PullRequestData pullRequestData,
        ReviewAnchor newReviewAnchor,
        ReviewPath newSubPath,
        @NotNull String description,
        Map<String, String> options,
        PullRequestData... otherReviews) throws ReadException {

        // createReplacing receives the current contents of this review and of every review in
        // otherReviews.
        Set<PropertyBag> otherContents = new HashSet<>();
        final PullRequestId id = pullRequestData.getReviewId();
        otherContents.add(pullRequestData.getContents());

        for (PullRequestData otherReview : otherReviews)
            otherContents.add(otherReview.getContents());

        final PropertyBag propertyBag = PropertyBag.createReplacing(id, description, options, otherContents);
        // A null anchor or sub-path keeps the old value; the review ID is taken from the original
        // review.
        final PullRequestData newReviewEntry = new PullRequestData(id,
            newReviewAnchor != null ? newReviewAnchor : pullRequestData.getAnchor(),
            newSubPath  != null ? newSubPath : pullRequestData.getSubPath(), propertyBag, null, null);

        // actually write data
        RepoContext repoContext = repoSource.getContext();
        Repository repo = repoContext.getRepository();
        try {
            // Fails on an uninitialised database before anything is written.
            resolveReviewHead(repo);
            // schedule old review for removal
            final Map<ReviewPath, byte[]> pathMap = new HashMap<>();
            // Deletions are put before the new path, so if the new path equals an old one the
            // later put keeps the new content instead of deleting it.
            pathMap.put(buildReviewPath(pullRequestData), null);

            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            PropertyBag.write(newReviewEntry.getContents(), outStream);

            for (PullRequestData otherReview : otherReviews) {
                // Passing the same instance as main and other review fails this identity check.
                Checks.check(pullRequestData != otherReview);
                pathMap.put(buildReviewPath(otherReview), null);
            }
            pathMap.put(buildReviewPath(newReviewEntry), outStream.toByteArray());
            writeReviewTree(pathMap, repo, describeReview(newReviewEntry, "Update"));
        } catch (IOException e) {
            throw new ReadException(e);
        }

        // update anchor pseudo-refs
        if (newReviewAnchor != null) {
            final CommitHash commitHash = newReviewAnchor.getCommitHash();
            // A commit-ref is created only when the anchor moves to a different commit; the old
            // commit's ref is left in place.
            if (commitHash != null && !Comparisons.equal(pullRequestData.getAnchor().getCommitHash(), commitHash)) {
                final BranchRef pseudoName = commitRef(commitHash, id);
                try {
                    updateRef(pseudoName.getName(), CommitHashes.toObjectId(commitHash),
                        repoContext.getRepository(), false);
                } catch (IOException e) {
                    throw new ReadException(e);
                }
            }
        }

        return newReviewEntry;
    }

    /**
     * Merges a remote review tree with our local tree.
     */
    public boolean mergeRemoteReviews(@NotNull Remote fetchSourceRemote) throws ReadException {
        // Tracking refs are looked up by the remote's name as key; a remote without a fetched
        // tracking ref makes the method return false.
        final Map<RemoteKey, BranchRef> remoteReviewRefs = getRemoteReviewRefs();
        RepoContext repoContext = repoSource.getContext();
        Repository repo = repoContext.getRepository();
        CommitHash headCommitHash;
        try {
            // Throws ReadException when the database is not initialised.
            headCommitHash = CommitHashes.fromObjectId(resolveReviewHead(repo));
            final BranchRef branchRef = remoteReviewRefs.get(new RemoteKey(fetchSourceRemote.getName()));
            if (branchRef == null)
                return false; // no remote entry yet
            final CommitHash otherCommit = repoContext.resolve(branchRef);
            if (otherCommit == null)
                return false;
            // The remote must have an ID by now; notNull fails otherwise.
            final RemoteId remoteId = Checks.notNull(ReviewConfigs.getRemoteId(fetchSourceRemote, repoContext));

            final RevWalk walk = new RevWalk(repo);
            final RevCommit headCommit = walk.parseCommit(CommitHashes.toObjectId(headCommitHash));
            final RevCommit otherCommitId = walk.parseCommit(CommitHashes.toObjectId(otherCommit));
            // When the tracking tip is already an ancestor of the head, no merge commit is written
            // and false is returned.
            if (walk.isMergedInto(otherCommitId, headCommit)) {
                // local head is ahead, no need to merge
                // never-the-less try to update the refs
                LOG.debug("Local review database commit " + headCommitHash + " is descendant of " + otherCommit + ".");
                copyCommitRefs(remoteId, repoContext);
                // This compares only this remote's tree with the head's; pruneObsoleteRefs
                // compares every tracking tree again before deleting.
                if (AnyObjectId.equals(walk.parseCommit(repo.resolve("refs/meta/norterex/reviews")).getTree(),
                    walk.parseCommit(repo.resolve(remoteReviewsRef(remoteId).getName())).getTree()))
                    pruneObsoleteRefs(repoContext);
                walk.close();
                return false;
            }
            // prepare walk
            final RevWalk mergeBaseWalk = new RevWalk(repo);
            // The MERGE_BASE filter yields the best common ancestors of the two tips; criss-cross
            // histories can produce more than one.
            mergeBaseWalk.reset();
            mergeBaseWalk.markStart(mergeBaseWalk.lookupCommit(headCommit));
            mergeBaseWalk.markStart(mergeBaseWalk.lookupCommit(otherCommitId));
            mergeBaseWalk.setRevFilter(RevFilter.MERGE_BASE);

            final List<RevCommit> baseCommits = new ArrayList<>();
            for (final RevCommit commit : mergeBaseWalk)
                baseCommits.add(commit);
            mergeBaseWalk.close();

            // Unrelated histories have no base and are treated as an error rather than merged.
            if (baseCommits.isEmpty())
                throw new ReadException("Could not determine merge bases for " + headCommit
                    + " and " + otherCommitId);
            if (baseCommits.size() > 1)
                LOG.info("Multiple merge bases found: " + baseCommits);
            // the remote commit must not be a merge base here
            for (RevCommit baseCommit : baseCommits)
                Checks.check(!CommitHashes.fromObjectId(baseCommit).equals(otherCommit));

            // prepare walk
            final TreeWalk treeWalk = new TreeWalk(repo);
            // Indices are head, remote, then one per base; a path missing from a tree reads as the
            // zero id there.
            final int treeHeadIndex = treeWalk.addTree(headCommit.getTree());
            final int treeOtherIndex = treeWalk.addTree(otherCommitId.getTree());
            final List<Integer> baseTreeIndices = new ArrayList<>();
            for (final RevCommit baseCommit : baseCommits) {
                final int baseTreeIndex = treeWalk.addTree(baseCommit.getTree());
                baseTreeIndices.add(baseTreeIndex);
            }
            treeWalk.setRecursive(true);
            // The result tree is assembled in an in-memory index, independent of any working tree.
            final DirCache cache = DirCache.newInCore();
            final DirCacheBuilder builder = cache.builder();
            while (treeWalk.next()) {
                final byte[] path = treeWalk.getRawPath();
                final ReviewPath filePath = ReviewPath.parse(PathCodec.decode(path));
                // Entries whose first segment cannot be extracted are logged and left out of the
                // merged tree.
                final ReviewPath categoryPath = filePath.getFirst();
                if (categoryPath == null) {
                    LOG.warn("Could not extract commit from '" + filePath + "'.");
                    continue;
                }

                final ObjectId headObjectId = treeWalk.getObjectId(treeHeadIndex);
                final ObjectId otherObjectId = treeWalk.getObjectId(treeOtherIndex);
                ObjectId baseObjectId = null;

                // onlyOurObjects stays true when no base has the entry; allowDeleteOfBaseEntries
                // stays true when every base has it.
                boolean onlyOurObjects = true;
                boolean allowDeleteOfBaseEntries = true;
                for (int baseTreeIndex : baseTreeIndices) {
                    final ObjectId objectId = treeWalk.getObjectId(baseTreeIndex);
                    if (isZeroId(objectId))
                        allowDeleteOfBaseEntries = false;
                    else {
                        onlyOurObjects = false;
                        if (baseObjectId == null)
                            baseObjectId = objectId;
                        else {
                            // All bases holding the entry must agree on its blob; a difference
                            // throws ReadException.
                            checkSameContent(baseObjectId, objectId, filePath, "base-" + baseObjectId);
                        }
                    }
                }

                // Review paths end in their content ID, and a path present in several trees must
                // hold the same blob in each; checkSameContent throws on a mismatch, and
                // mainObjectId is the blob written.
                ObjectId mainObjectId = firstNonZeroId(headObjectId, otherObjectId, baseObjectId);
                checkSameContent(mainObjectId, headObjectId, filePath, "head");
                checkSameContent(mainObjectId, otherObjectId, filePath, "remote");
                checkSameContent(mainObjectId, baseObjectId, filePath, "base-" + baseObjectId);

                final boolean preservedNew = !isZeroId(otherObjectId)
                    && onlyOurObjects;
                final boolean preservedUpdate = allowDeleteOfBaseEntries && isZeroId(otherObjectId);
                final boolean preservedExisting = !isZeroId(headObjectId);
                // Kept if the remote added it with no base holding it, or if the head has it
                // unless every base had it and the remote dropped it: in bases and head but not
                // remote is dropped, only in head is kept, in bases and remote but not head is
                // dropped, only in remote is kept.
                boolean preserved = preservedNew
                    || preservedExisting
                    && !preservedUpdate;

                if (!preserved)
                    continue;

                // Every merged entry is written as a regular file pointing at the shared blob.
                final DirCacheEntry cacheEntry = new DirCacheEntry(path);
                cacheEntry.setFileMode(FileMode.REGULAR_FILE);
                cacheEntry.setObjectId(mainObjectId);
                builder.add(cacheEntry);
            }
            builder.finish();
            treeWalk.close();
            final ObjectInserter inserter = repo.newObjectInserter();
            final ObjectId resultTree = cache.writeTree(inserter);
            inserter.flush();
            inserter.close();
            // The merge commit has the head as first and the tracking tip as second parent; true
            // adds a reflog entry.
            writeCommit("refs/meta/norterex/reviews", Arrays.<AnyObjectId>asList(headCommit, otherCommitId), resultTree,
                "Merge " + ObjectName.shorten(CommitHashes.fromObjectId(otherCommitId)), repo, true);
            walk.close();
            // Commit-refs are mirrored and pruned after the merge, as in the fast-forward case
            // above.
            copyCommitRefs(remoteId, repoContext);
            pruneObsoleteRefs(repoContext);
        } catch (IOException e) {
            throw new ReadException(e);
        }
        return true;
    }

    /**
     * Pushes the local review database to the given remote.
     */
    public boolean pushReviews(@NotNull Remote remote, boolean createRemote, ConflictPolicy policy,
        @NotNull TaskMonitor monitor) throws ReadException {
        // The caller's monitor is wrapped into a new one that all later steps use.
        monitor = TaskMonitorFactory.create(TaskMonitorWrapper.wrap(monitor));

        // A null policy falls back to ConflictPolicy.DEFAULT.
        ConflictPolicy activeConflictPolicy = policy == null ? ConflictPolicy.DEFAULT : policy;

        final RemoteKey reviewRemoteKey = new RemoteKey(remote.getName());

        // Whether a tracking ref exists decides both the early return and whether a new tracking
        // ref is created.
        final BranchRef remoteReviewBranch = getRemoteReviewRefs().get(new RemoteKey(remote.getName()));
        final boolean hasRemoteReviewBranch = remoteReviewBranch != null;
        final RepoContext repoContext = repoSource.getContext();
        // Without an existing tracking ref, pushing happens only when createRemote or the debug
        // flag forcePushToRemote is set.
        if (!forcePushToRemote
            && !hasRemoteReviewBranch && !createRemote)
            return false;

        // The remote ID is resolved from the key even when nothing is configured yet; createRemote
        // then adds the fetch specs.
        final RemoteId remoteId = ReviewConfigs.obtainRemoteId(reviewRemoteKey, repoSource.getContext());
        if (createRemote)
            configureRemote(reviewRemoteKey, repoContext);
        CommitHash oldRemoteReviewBranchCommitId;
        final BranchRef remoteReviewBranchRef;
        // Without a tracking ref the new one is named from the ID and there is no previous tip, so
        // diffReviewRefs later treats every entry as changed.
        if (remoteReviewBranch == null) {
            remoteReviewBranchRef = remoteReviewsRef(remoteId);
            oldRemoteReviewBranchCommitId = null;
        } else {
            remoteReviewBranchRef = remoteReviewBranch;
            // updateRemoteReviews only writes entries the head holds, so an existing tracking tip
            // must first be merged into the head; the check throws otherwise.
            checkMergedIntoHead(remoteReviewBranch);
            oldRemoteReviewBranchCommitId = repoContext.resolveExisting(remoteReviewBranch);
        }
        // false means the tracking ref already holds everything that may be forwarded, so nothing
        // is pushed and no commit-refs change.
        if (!updateRemoteReviews(remoteReviewBranchRef, reviewRemoteKey, activeConflictPolicy))
            // no changes, quietly stop
            return false;

        // push the updated remote review ref to the remote's review ref
        final FetchSpec reviewsPushSpec = FetchSpec.create(remoteReviewBranchRef.getName(),
            reviewsRef.getName(), false);

        // A true result from push is handled as failure here, as the retry branch below shows.
        final boolean pushFailed = repoSource.push(remote,
            Collections.singletonList(reviewsPushSpec), forcePushToRemote, monitor,
            PushOptions.DEFAULT);

        // A rejected push is handled once: fetch the remote database, merge it into the head,
        // rebuild the tracking commit on the fetched tip, and retry without the force flag.
        if (pushFailed) {
            // fetch and merge the remote review data, then retry
            fetchReviewRefs(remote, remoteReviewBranchRef, remoteId, repoSource, monitor);

            mergeRemoteReviews(remote);
            updateRemoteReviews(remoteReviewBranchRef, reviewRemoteKey, activeConflictPolicy);

            final boolean retryFailed = repoSource.push(
                remote, Collections.singletonList(reviewsPushSpec), false, monitor,
                PushOptions.DEFAULT);

            // The pseudo-merge runs before the exception is thrown, so the head gains the tracking
            // tip as a parent whether or not the retry succeeded.
            pseudoMergeHead(remoteReviewBranchRef);
            if (retryFailed)
                throw new ReadException("Fast-forward push from local " + remoteReviewBranchRef.getName()
                    + " to remote " + reviewsRef.getName() + " failed.");
        } else {
            // Records the pushed tracking tip as a parent of the head without changing the head's
            // tree.
            pseudoMergeHead(remoteReviewBranchRef);
        }

        // push all changed commit-refs from old remote head to new remote head
        final Pair<Set<BranchRef>, Set<BranchRef>> refPair = diffReviewRefs(
            oldRemoteReviewBranchCommitId,
            repoContext.resolveExisting(remoteReviewBranchRef), repoContext, hasPruneMarker(repoContext));
        // Updates come first in name order, followed by deletions expressed as specs with an empty
        // source.
        List<FetchSpec> updates = toRefUpdates(refPair.getFirst(), refPair.getSecond());

        if (updates.size() > 0) {
            // The batch is tried first; only if it fails is each spec pushed alone, so the rest
            // still land and the exception can report how many failed.
            if (repoSource.push(remote, updates, false, monitor,
                PushOptions.DEFAULT)) {
                    // one update failed,
                    // try it one-by-one to be able to guarantee at least a partial update
                    List<FetchSpec> failedUpdates = new ArrayList<>();
                    for (FetchSpec refSpec : updates) {
                        if (repoSource.push(remote, Collections.singletonList(refSpec),
                            false, monitor, PushOptions.DEFAULT))
                            failedUpdates.add(refSpec);
                    }
                    throw new ReadException("Could not push " + failedUpdates.size() + " " +
                        commitsPrefix + "-refs.",
                        "These commits will not be accessible by others. To repair, fix the failure reason "
                            + "and push these refs manually."
                    );
                }
        }

        // cheap: just always fetch all commit pseudo-refs
        repoSource.fetch(remote, Collections.singletonList(commitFetchSpec(remoteId)),
            true, true, monitor, PushOptions.DEFAULT);

        // Pruning only proceeds when every tracking tree equals the head tree.
        pruneObsoleteRefs(repoContext);
        return true;
    }

    /**
     * The only instance state; contexts, configs and repositories are obtained from it on each
     * call.
     */
    private final RepoSource repoSource;

    /**
     * Scans all refs for refs/meta/norterex/remotes/<id>/reviews, takes the ID between prefix and
     * suffix, and maps it to the configured remote's key; refs without a matching remote are
     * logged and left out.
     */
    @NotNull
    private Map<RemoteKey, BranchRef> getRemoteReviewRefs() {
        final RepoContext repoContext = repoSource.getContext();
        final ReviewConfigs reviewConfigs = ReviewConfigs.load(repoContext, repoSource.getRemoteSettings());
        final Repository repo = repoContext.getRepository();
        Map<RemoteKey, BranchRef> remoteReviewRefs = new HashMap<>();
        for (String ref : repo.getAllRefs().keySet()) {
            if (!ref.startsWith(remoteRefsPrefix))
                continue;
            String remainder = ref.substring(remoteRefsPrefix.length());
            if (!remainder.endsWith("/" + reviewsSuffix))
                continue;
            // Strips the slash and suffix: remainder r1/reviews has length 10, minus 7 and 1
            // leaves r1.
            final String configId = remainder.substring(0, remainder.length() - reviewsSuffix.length() - 1);
            final RemoteEntry remote = reviewConfigs.findRemote(configId);
            if (remote != null)
                remoteReviewRefs.put(new RemoteKey(remote.getKeyName()), BranchRef.create(ref));
            else
                LOG.warn("No remote found for remote ref " + ref);
        }
        return remoteReviewRefs;
    }

    /**
     * Updates {@code branchRef} with those local review entries which may be forwarded to the remote.
     *
     * @return true if the ref has been created or changed, false otherwise
     */
    private boolean updateRemoteReviews(@NotNull BranchRef branchRef, @NotNull RemoteKey remoteKey,
        @NotNull ConflictPolicy conflictPolicy) throws ReadException {
        final RepoContext repoContext = repoSource.getContext();
        final Repository repo = repoContext.getRepository();
        final Map<RemoteKey, BranchRef> remoteReviewRefs = new HashMap<>();
        CommitHash headCommitId;
        try {
            headCommitId = CommitHashes.fromObjectId(resolveReviewHead(repo));
            // A tracking ref that does not exist yet is created at the head, so every local entry
            // is offered to the push.
            final CommitHash otherCommitId = repoContext.resolve(branchRef);
            if (otherCommitId == null) {
                LOG.info("Creating remote ref '" + branchRef + "' from HEAD.");
                updateRef(branchRef.getName(), CommitHashes.toObjectId(headCommitId), repo, false);
                return true; // ref was created, changes have been made
            }
            final RevWalk revWalk = new RevWalk(repo);
            final RevCommit headCommit = revWalk.parseCommit(CommitHashes.toObjectId(headCommitId));
            final RevCommit otherCommit = revWalk.parseCommit(CommitHashes.toObjectId(otherCommitId));
            // When the head is an ancestor of the tracking tip there is nothing new to forward.
            if (revWalk.isMergedInto(headCommit, otherCommit)) {
                LOG.debug("Local review database commit " + headCommitId + " is ancestor of " + otherCommitId + ".");
                return false;
            }

            // walk all review data to see what we can safely move to the remote
            final TreeWalk walk = new TreeWalk(repo);
            final int treeHeadIndex = walk.addTree(headCommit.getTree());
            final int treeOtherIndex = walk.addTree(otherCommit.getTree());
            walk.setRecursive(true);

            // First pass collects review IDs that already have any entry in the tracking tree, and
            // commits targeted by entries found only in the head.
            final Set<PullRequestId> remoteReviewIds = new HashSet<>();
            final Set<CommitHash> localOnlyReviewCommitTargets = new HashSet<>();

            while (walk.next()) {
                final ReviewPath path = ReviewPath.parse(PathCodec.decode(walk.getRawPath()));
                if (isSpecialPath(path))
                    continue;

                ObjectId headObjectId = walk.getObjectId(treeHeadIndex);
                ObjectId otherObjectId = walk.getObjectId(treeOtherIndex);

                final boolean exists = !isZeroId(otherObjectId);
                if (exists) {
                    // remember the reviews which already exist in the remote tree
                    PullRequestId reviewId = parseReviewId(path);
                    remoteReviewIds.add(reviewId);
                    continue;
                }

                // The walk yields paths from either tree and the tracking tree lacks this one, so
                // the head must have it.
                Checks.check(!isZeroId(headObjectId));

                // collect the commits referenced by local-only entries
                Pair<ReviewPath, ReviewAnchor> fileAnchorPair = parseAnchor(path);
                ReviewAnchor anchor = fileAnchorPair != null ? fileAnchorPair.getSecond() : null;
                CommitHash existingCommitId = anchor != null ? anchor.getCommitHash() : null;
                if (existingCommitId != null)
                    localOnlyReviewCommitTargets.add(existingCommitId);
            }
            // collectPushRefs runs only when some local-only entry targets a commit; its result is
            // what conflictPolicy.shouldSkip is asked about.
            final Set<CommitHash> pushedCommits = localOnlyReviewCommitTargets.size() > 0
                ? collectPushRefs(remoteKey, localOnlyReviewCommitTargets, repoContext)
                : Collections.<CommitHash>emptySet();

            // iterate through the set until it is stable
            final DirCache cache = DirCache.newInCore();
            final DirCacheBuilder builder = cache.builder();

            Set<PullRequestId> forwardedReviews = new HashSet<>();
            Set<ReviewPath> forwardedFiles = new HashSet<>();
            // Passes repeat until one forwards no new review entry, because an entry anchored to a
            // review waits until that review is forwarded; a note on review A seen before A's
            // entry in pass one is forwarded in pass two. Each dirty pass forwards at least one
            // more file, so the loop ends.
            boolean dirty = true;

            while (dirty) {
                dirty = false;
                // Each pass walks both trees anew; they are added in the same order as before, so
                // treeHeadIndex and treeOtherIndex still apply.
                final TreeWalk passWalk = new TreeWalk(repo);
                passWalk.addTree(headCommit.getTree());
                passWalk.addTree(otherCommit.getTree());
                passWalk.setRecursive(true);

                while (passWalk.next()) {
                    byte[] path = passWalk.getRawPath();
                    final ReviewPath filePath = ReviewPath.parse(PathCodec.decode(path));
                    // was already copied in a previous pass?
                    if (forwardedFiles.contains(filePath))
                        continue;
                    ObjectId headObjectId = passWalk.getObjectId(treeHeadIndex);

                    // Special paths bypass the filtering below, are forwarded from the head as
                    // they are, and never mark the pass dirty.
                    if (!isSpecialPath(filePath)) {
                        final Pair<ReviewPath, ReviewAnchor> fileAnchorPair = parseAnchor(filePath);
                        if (fileAnchorPair == null)
                            continue;
                        final PullRequestId reviewId = parseReviewId(filePath);
                        final ReviewAnchor anchor = fileAnchorPair.getSecond();
                        final ObjectId otherObjectId = passWalk.getObjectId(treeOtherIndex);

                        // filter out local entries

                        final CommitHash hash = anchor.getCommitHash();
                        // Skipped: entries missing from the tracking tree whose review has no
                        // entry there and whose commit the policy rejects given pushedCommits.
                        // They are not marked forwarded, so later passes check them again.
                        if (isZeroId(otherObjectId) && !remoteReviewIds.contains(reviewId)
                            && hash != null && conflictPolicy.shouldSkip(hash, pushedCommits)) {
                                LOG.debug("Skipping local note '" + filePath + "'.");
                                continue;
                            }

                        // Entries present in both trees must hold the same blob.
                        if (!isZeroId(headObjectId))
                            checkSameContent(headObjectId, otherObjectId, filePath, "head");

                        // entries anchored to a review are forwarded only after that review
                        final PullRequestId requiredReviewId = anchor.getReviewId();
                        boolean waitsForRequiredReview = requiredReviewId != null
                            && !forwardedReviews.contains(requiredReviewId);

                        if (waitsForRequiredReview)
                            continue;
                        // Forwarding a review entry marks the pass dirty so another pass can
                        // release entries waiting on that review.
                        dirty = true;
                        forwardedReviews.add(reviewId);
                    }
                    forwardedFiles.add(filePath);
                    // Entries present only in the tracking tree are marked forwarded but get no
                    // cache entry, so the new tracking tree omits them.
                    if (!isZeroId(headObjectId)) {
                        final DirCacheEntry cacheEntry = new DirCacheEntry(path);
                        cacheEntry.setFileMode(FileMode.REGULAR_FILE);
                        cacheEntry.setObjectId(headObjectId);
                        builder.add(cacheEntry);
                    }
                }
            }

            builder.finish();
            final ObjectInserter inserter = repo.newObjectInserter();
            final ObjectId resultTree = cache.writeTree(inserter);
            inserter.flush();

            // Comparing tree ids detects a rebuild equal to the current tracking tree; no commit
            // is written then.
            if (resultTree.equals(otherCommit.getTree().getId())) {
                LOG.debug("Remote head " + otherCommitId + " has not changed.");
                return false;
            }
            // The new tracking commit has the old tracking tip as its only parent, so the push
            // that follows is a fast-forward; no reflog entry is written.
            writeCommit(branchRef.getName(), Arrays.<AnyObjectId>asList(otherCommit), resultTree,
                "Update " + ObjectName.shorten(CommitHashes.fromObjectId(otherCommit)) + " from HEAD.", repo, false);
            return true; // changes were made
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Pseudo-merges both remote and local head to indicate that both databases are deemed
     * identical.
     *
     * @param remoteRef the remote database to merge from
     */
    private void pseudoMergeHead(@NotNull BranchRef remoteRef) throws ReadException {
        final RepoContext repoContext = repoSource.getContext();
        final Repository repo = repoContext.getRepository();
        try {
            // The new head keeps the head tree but gains the tracking tip as second parent, so the
            // tracking tip is an ancestor of the head afterwards.
            final CommitHash headCommitId = CommitHashes.fromObjectId(resolveReviewHead(repo));
            final CommitHash otherCommitId = repoContext.resolveExisting(remoteRef);

            final RevWalk walk = new RevWalk(repo);
            final RevCommit headCommit = walk.parseCommit(CommitHashes.toObjectId(headCommitId));
            final RevCommit otherCommit = walk.parseCommit(CommitHashes.toObjectId(otherCommitId));
            writeCommit("refs/meta/norterex/reviews", Arrays.<AnyObjectId>asList(headCommit, otherCommit), headCommit.getTree(),
                "Pseudo-merge HEAD from '" + remoteRef.getShortName() + "'", repo, true);
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Ensures that {@code branchRef} has been merged into the review database.
     */
    private void checkMergedIntoHead(@NotNull BranchRef branchRef) throws ReadException {
        final RepoContext repoContext = repoSource.getContext();
        final Repository repo = repoContext.getRepository();
        try {
            // resolveExisting is used for the tracking ref, while resolveReviewHead throws when
            // the database is missing.
            final CommitHash remoteHeadCommitId = repoContext.resolveExisting(branchRef);
            final CommitHash headCommitId = CommitHashes.fromObjectId(resolveReviewHead(repo));
            final RevWalk walk = new RevWalk(repo);
            final RevCommit headCommit = walk.parseCommit(CommitHashes.toObjectId(headCommitId));
            final RevCommit remoteHeadCommit = walk.parseCommit(CommitHashes.toObjectId(remoteHeadCommitId));

            if (!walk.isMergedInto(remoteHeadCommit, headCommit))
                throw new ReadException("Remote '" + branchRef.getShortName() + "' must be merged into head before pushing.");
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Looks up options/prune-commit-refs in the head tree; the marker counts by presence and its
     * content is not read.
     */
    private static boolean hasPruneMarker(RepoContext repoContext) throws ReadException {
        Repository repo = repoContext.getRepository();
        try {
            final ObjectId headId = resolveReviewHead(repo);
            final RevWalk walk = new RevWalk(repo);
            final RevCommit headCommit = walk.parseCommit(headId);
            return TreeWalk.forPath(repo, pruneCommitRefsName.getPath(), headCommit.getTree()) != null;
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Mirrors refs/meta/norterex/remotes/<id>/commits/<h2>/<hrest>/<i2>/<irest> to
     * refs/meta/norterex/commits/ with the same suffix; suffixes without exactly four segments are
     * skipped, and a global ref that already exists is not overwritten.
     */
    private static void copyCommitRefs(@NotNull RemoteId remoteId, @NotNull RepoContext repoContext) throws ReadException {
        try {
            final Repository repo = repoContext.getRepository();
            final Map<String, Ref> refs = repo.getAllRefs();
            // copy refs from remotes/<n>/commits/ to global commits
            final String inPrefix = remoteCommitsPrefix(remoteId);
            for (String remoteName : refs.keySet()) {
                if (!remoteName.startsWith(inPrefix))
                    continue;
                final String suffix = remoteName.substring(inPrefix.length());
                if (suffix.split("/").length != 4)
                    continue;
                String newRef = commitsPrefix + suffix;
                // copy ref from 'remote' to global
                final ObjectId newHash = refs.get(remoteName).getObjectId();
                // don't overwrite existing refs
                if (!refs.containsKey(newRef)) {
                    LOG.info("Copying new commit-ref '" + newRef + "', pointing to " + newHash.getName());
                    updateRef(newRef, newHash, repo, false);
                }
            }
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    private static void pruneObsoleteRefs(@NotNull RepoContext repoContext) throws ReadException {
        try {
            final Repository repo = repoContext.getRepository();
            final RevWalk walk = new RevWalk(repo);
            // Pruning compares against the current head tree.
            final RevCommit headCommit = walk.parseCommit(repo.resolve("refs/meta/norterex/reviews"));
            final RevTree reviewTree = headCommit.getTree();
            final Map<String, Ref> refs = repo.getAllRefs();
            // Keys of commit-refs that some remote mirrors; only global commit-refs without such a
            // mirror are deleted.
            final Set<String> keptCommits = new HashSet<>();
            for (String remoteName : refs.keySet()) {
                if (!remoteName.startsWith(remoteRefsPrefix))
                    continue;
                final String suffix = remoteName.substring(remoteRefsPrefix.length());
                final String[] split = suffix.split("/");
                // is a top-level review reference?
                if (split.length == 2 && "reviews".equals(split[1])) {
                    ObjectId remoteTreeId = walk.parseCommit(repo.resolve(remoteName)).getTree().getId();
                    if (!AnyObjectId.equals(reviewTree, remoteTreeId)) {
                        LOG.info("Skipping pruning of refs as current tree is not equal to tree of '" + remoteName + "'.");
                        return;
                    }
                    continue;
                }
                // Mirrored commit-refs split into six parts: ID, commits, then the four hash and
                // ID segments.
                if (split.length != 6 || !"commits".equals(split[1]))
                    continue;
                // Builds the same key as for a global commit-ref. Example:
                // remotes/r1/commits/ab/cdef/12/3456 splits into [r1, commits, ab, cdef, 12, 3456]
                // and yields "abcdef/123456". The global
                // refs/meta/norterex/commits/ab/cdef/12/3456 yields the same key further down.
                keptCommits.add(split[2] + split[3] + "/" + split[4] + split[5]);
            }
            LOG.info("Pruning obsolete commit-refs.");
            // Global commit-refs with a four-part suffix are reduced to the same key format; those
            // no remote mirrors are deleted.
            for (String globalName : new HashSet<>(refs.keySet())) {
                if (!globalName.startsWith(commitsPrefix))
                    continue;
                final String suffix = globalName.substring(commitsPrefix.length());
                final String[] split = suffix.split("/");
                if (split.length != 4)
                    continue;
                String commitKey = split[0] + split[1] + "/" + split[2] + split[3];
                if (keptCommits.contains(commitKey))
                    continue;
                LOG.info("  pruning '" + globalName + "'");
                // delete ref
                deleteRef(globalName, repo);
            }
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Adds fetch specs for the review refs to the given remote.
     */
    private static void configureRemote(@NotNull Remote remote, @NotNull RepoContext repoContext) throws ReadException {
        // A remote ID is required; an existing spec with the expected source but another
        // destination is rejected instead of replaced.
        final RemoteId remoteId = ReviewConfigs.getRemoteId(remote, repoContext);
        if (remoteId == null)
            throw new ReadException("Remote '" + remote + "' has no configId yet.");
        try {
            final BranchRef remoteReviewRef = remoteReviewsRef(remoteId);
            final String remoteRefName = remoteReviewRef.getName();
            final StoredConfig repoConfig = repoContext.getConfig();
            final RemoteConfig remoteConfig = new RemoteConfig(repoConfig, remote.getName());
            // already existing?
            boolean foundReviewSpec = false;
            boolean foundCommitSpec = false;
            for (RefSpec spec : remoteConfig.getFetchRefSpecs()) {
                if (spec.getSource().equals("refs/meta/norterex/reviews")) {
                    if (!spec.getDestination().equals(remoteRefName))
                        throw new ReadException("Refspec '" + spec + "' is already present, but does not fetch to the correct destination.");
                    foundReviewSpec = true;
                } else if (spec.getSource().equals(commitsPrefix + "*")) {
                    if (!spec.getDestination().equals(remoteCommitsPrefix(remoteId) + "*"))
                        throw new ReadException("Refspec '" + spec + "' is already present, but does not fetch to the correct destination.");
                    foundCommitSpec = true;
                }
            }
            // The config is rewritten and saved only when at least one spec was missing.
            if (foundReviewSpec && foundCommitSpec)
                return;
            if (!foundReviewSpec)
                remoteConfig.addFetchRefSpec(toFetchSpec(remoteReviewRef).toRefSpec());
            if (!foundCommitSpec) {
                remoteConfig.addFetchRefSpec(commitFetchSpec(remoteId).toRefSpec());
            }
            remoteConfig.update(repoConfig);
            repoConfig.save();
        } catch (URISyntaxException | IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Fetches the review ref and the commit-refs of the given remote.
     */
    private static void fetchReviewRefs(@NotNull Remote remote, @NotNull BranchRef remoteReviewBranchRef, @NotNull RemoteId remoteId,
        @NotNull RepoSource repoSource, @NotNull TaskMonitor monitor) throws ReadException {

        // The monitor is wrapped as in pushReviews; the review ref and every commit-ref are
        // fetched in a single call.
        final TaskMonitor taskMonitor = TaskMonitorFactory.create(TaskMonitorWrapper.wrap(monitor));
        final List<FetchSpec> fetchSpecs = new ArrayList<>();
        fetchSpecs.add(toFetchSpec(remoteReviewBranchRef));
        fetchSpecs.add(commitFetchSpec(remoteId));
        repoSource.fetch(remote, fetchSpecs, true, true, taskMonitor, PushOptions.DEFAULT);
    }


    // HELPERS

    /**
     * Returns local refs to be updated/deleted.
     */
    private static Pair<Set<BranchRef>, Set<BranchRef>> diffReviewRefs(CommitHash oldCommitId, @NotNull CommitHash newCommitId,
        @NotNull RepoContext repoContext, boolean usePruneCommitRefs) throws ReadException {
        // The ref snapshot is taken before walking; only commit-refs that exist locally are
        // pushed.
        final Map<String, Ref> allRefs = repoContext.getRepository().getAllRefs();
        final Repository repo = repoContext.getRepository();
        final Set<BranchRef> needsPush = new HashSet<>();
        final Set<BranchRef> needsDelete = new HashSet<>();
        try {
            final RevWalk walk = new RevWalk(repo);
            final TreeWalk treeWalk = new TreeWalk(repo);
            treeWalk.setRecursive(true);
            // Without an old tip only the new tree is added, at index 0, so newTreeIndex equal to
            // 0 marks every entry as changed.
            if (oldCommitId != null)
                treeWalk.addTree(walk.parseCommit(CommitHashes.toObjectId(oldCommitId)).getTree());
            final int newTreeIndex = treeWalk.addTree(walk.parseCommit(CommitHashes.toObjectId(newCommitId)).getTree());
            while (treeWalk.next()) {
                if (newTreeIndex == 0
                    || !Comparisons.equal(treeWalk.getObjectId(0), treeWalk.getObjectId(newTreeIndex))) {
                    final ReviewPath path = ReviewPath.parse(PathCodec.decode(treeWalk.getRawPath()));
                    if (isSpecialPath(path))
                        continue;
                    Pair<ReviewPath, ReviewAnchor> fileAnchorPair = parseAnchor(path);
                    if (fileAnchorPair == null) {
                        // we ignore any invalid paths and just don't copy them
                        continue;
                    }
                    final CommitHash targetCommitId = fileAnchorPair.getSecond().getCommitHash();
                    if (targetCommitId != null) {
                        final BranchRef pseudoRefName = commitRef(targetCommitId, parseReviewId(path));
                        // A removed entry schedules its commit-ref for deletion only with pruning
                        // enabled; an added or changed one is pushed if the ref exists locally.
                        if (isZeroId(treeWalk.getObjectId(newTreeIndex)) && usePruneCommitRefs) {
                            needsDelete.add(pseudoRefName);
                        } else if (allRefs.containsKey(pseudoRefName.getName())) {
                            // when the ref did not exist before, don't add the name to the list of
                            // refs to update
                            needsPush.add(pseudoRefName);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new ReadException(e);
        }
        // A ref that is both removed and pushed is kept: updating review R on commit C deletes one
        // content path and adds another, both mapping to the same commit-ref.
        needsDelete.removeAll(needsPush);
        return new Pair<>(needsPush, needsDelete);
    }

    /**
     * An empty source deletes the destination on push; sorting by name keeps the push order
     * stable.
     */
    private static List<FetchSpec> toRefUpdates(@NotNull Set<BranchRef> needsPush,
        @NotNull Set<BranchRef> needsDelete) throws ReadException {
        List<FetchSpec> updates = new ArrayList<>();
        for (BranchRef push : Iterables.sorted(needsPush, Order.BY_NAME))
            updates.add(FetchSpec.create(push.getName(), push.getName(), false));
        for (BranchRef push : Iterables.sorted(needsDelete, Order.BY_NAME))
            updates.add(FetchSpec.create("", push.getName(), false));
        return updates;
    }

    /**
     * Extracts the review ID from the two parent segments of the given path.
     */
    @NotNull
    private static PullRequestId parseReviewId(@NotNull ReviewPath path) throws IOException {
        // For .../ff/0011/<contentId> the parent is 0011 and the grandparent ff, giving ff0011;
        // fewer than two parents or an unparseable ID throw IOException, which callers turn into
        // ReadException.
        final ReviewPath sectionUuidPart = path.getParent();
        final ReviewPath uuidPart = sectionUuidPart == null ? null : sectionUuidPart.getParent();

        if (sectionUuidPart != null && uuidPart != null) {
            final String fieldNoteId = uuidPart.getName() + sectionUuidPart.getName();
            final PullRequestId reviewId = PullRequestId.parse(fieldNoteId);
            if (reviewId == null)
                throw new IOException("Invalid ID '" + fieldNoteId + "'.");
            return reviewId;
        }
        throw new IOException("Invalid ID in path '" + path + "'.");
    }

    /**
     * Streams the blob into PropertyBag.read; try-with-resources closes the stream on every exit.
     */
    private static PropertyBag readReviewData(@NotNull ObjectId id, @NotNull Repository repository) throws IOException {
        try (final ObjectStream contentStream = repository.open(id).openStream()) {
            return PropertyBag.read(contentStream);
        }
    }

    /**
     * Creates a short header description of the anchor, to be displayed
     * to the user or used in commit messages.
     */
    private static String describeAnchor(@NotNull ReviewAnchor reviewAnchor) {
        // Precedence is commit hash, ref, review ID, name; ref anchors carry a commit hash and are
        // therefore described by the shortened hash.
        final CommitHash commitHash = reviewAnchor.getCommitHash();
        final BranchRef branchRef = reviewAnchor.getRef();
        final PullRequestId pullId = reviewAnchor.getReviewId();
        final String name = reviewAnchor.getName();
        if (commitHash != null)
            return ObjectName.shorten(commitHash);
        if (branchRef != null)
            return branchRef.getShortName();
        if (pullId != null)
            return pullId.asString();
        else
            return Checks.notNull(name);
    }

    /**
     * Returns true for top-level files and files in the options directory.
     */
    private static boolean isSpecialPath(ReviewPath path) {
        // A ROOT parent marks a top-level file and an options parent marks an option marker;
        // deeper paths under options do not count.
        ReviewPath directory = path.getParent();
        return ReviewPath.ROOT.equals(directory) || optionsName.equals(directory);
    }

    /**
     * Some description to be displayed in the UI with a subject line.
     */
    private static String describeReview(@NotNull PullRequestData pullRequestData, @NotNull String nounVerb) {
        // Produces <verb> <anchor>[, <sub-path>]: <summary cut to 64 characters>, for example Add
        // <short hash>, src/Main.java: fix typo.
        ReviewPath subPath = pullRequestData.getSubPath();
        StringBuilder message = new StringBuilder();
        message.append(nounVerb);
        message.append(" ");
        message.append(describeAnchor(pullRequestData.getAnchor()));
        if (subPath != null) {
            message.append(", ");
            message.append(subPath.getPath());
        }
        message.append(": ");
        message.append(Strings.abbreviate(pullRequestData.getContents().getSummary(), 64));
        return message.toString();
    }

    /**
     * Used both for fetching and for checking configured specs in loadReviews.
     */
    private static FetchSpec toFetchSpec(@NotNull BranchRef reviewBranchTip) throws ReadException {
        // Maps the remote's refs/meta/norterex/reviews to the given tracking ref.
        return FetchSpec.create(reviewsRef.getName(), reviewBranchTip.getName(), true);
    }

    /**
     * Wildcard spec mirroring every remote commit-ref into remotes/<id>/commits/; the checked
     * ReadException from FetchSpec.create is rethrown as ReviewRuntimeException so callers need no
     * throws clause.
     */
    private static FetchSpec commitFetchSpec(@NotNull RemoteId remoteId) {
        try {
            return FetchSpec.create(commitsPrefix + "*", remoteCommitsPrefix(remoteId) + "*", true);
        } catch (ReadException e) {
            throw new ReviewRuntimeException(e);
        }
    }

    /**
     * Remote ID r1 gives refs/meta/norterex/remotes/r1/commits/.
     */
    private static String remoteCommitsPrefix(RemoteId configId) {
        return remoteRefsPrefix + configId.toString() + "/" + "commits" + "/";
    }

    /**
     * Author and committer both come from the repository's configured identity; parents keep list
     * order, so the first list element is the first parent.
     */
    private static void writeCommit(String commitRefName, List<? extends AnyObjectId> parentCommitHashes,
        ObjectId resultTree,
        String message, Repository repo, boolean amend) throws IOException {
        final ObjectInserter inserter = repo.newObjectInserter();
        final CommitBuilder commit = new CommitBuilder();
        for (AnyObjectId parent : parentCommitHashes)
            commit.addParentId(parent);

        final PersonIdent person = new PersonIdent(repo);
        commit.setAuthor(person);
        commit.setCommitter(person);
        commit.setMessage(message);
        commit.setTreeId(resultTree);
        final ObjectId newCommit = inserter.insert(commit);
        inserter.flush();
        inserter.close();
        // The amend flag only decides whether updateRef writes a reflog entry.
        updateRef(commitRefName, newCommit, repo, amend);
    }

    /**
     * A zero or null id means that tree lacks the path and is ignored; mainObjectId itself is not
     * checked.
     */
    private static void checkSameContent(@NotNull ObjectId mainObjectId, ObjectId objectId, @NotNull ReviewPath path,
        @NotNull String origin) throws ReadException {
        if (isZeroId(objectId))
            return;

        // double-check whether other trees have the same contents
        if (!Comparisons.equal(mainObjectId, objectId))
            throw new ReadException("File '" + path + "' is different in '" + origin
                + "' tree.");
    }

    /**
     * Result is guaranteed to be non-null.
     */
    @NotNull
    private static ObjectId firstNonZeroId(ObjectId... ids) {
        // Returns the first id that is neither null nor zero, and throws ReviewRuntimeException
        // when there is none.
        for (ObjectId objectId : ids)
            if (!isZeroId(objectId))
                return objectId;
        throw new ReviewRuntimeException();
    }

    /**
     * Returns true if {@code id} is {@code null} or the zero ObjectId.
     */
    private static boolean isZeroId(ObjectId id) {
        // TreeWalk reports the zero id for trees lacking the current path; null covers ids never
        // read, such as baseObjectId when no base has the entry.
        return id == null || ObjectId.zeroId().equals(id);
    }

    private static void updateRef(@NotNull String refName, @NotNull ObjectId newRefValue, @NotNull Repository repository,
        boolean force) throws IOException {
        // setForceUpdate(true) lets the update succeed even when it is not a fast-forward; the
        // force argument only controls the reflog entry. Success is checked by resolving the ref
        // again, so a rejected update becomes an IOException.
        final RefUpdate refUpdate = repository.updateRef(refName);
        refUpdate.setNewObjectId(newRefValue);
        refUpdate.setForceUpdate(true);
        refUpdate.update();
        if (force)
            new ReflogWriter(repository, true).log(refUpdate, "", false);
        if (!Comparisons.equal(newRefValue, repository.resolve(refName)))
            throw new IOException("Failed writing " + refName);
    }

    private static void deleteRef(@NotNull String refName, @NotNull Repository repository) throws IOException {
        // Forced so the deletion does not depend on the ref's current value.
        final RefUpdate refUpdate = repository.updateRef(refName);
        refUpdate.setForceUpdate(true);
        refUpdate.delete();
    }

    /**
     * Builds the database path of the given review from its anchor, sub-path, review ID and
     * content ID.
     */
    private static ReviewPath buildReviewPath(@NotNull PullRequestData pullRequestData) {
        // Layout: commit hash a1b2c3, review ID ff0011 and no sub-path give
        // commit/a1/b2c3/h/ff/0011/<contentId>; with sub-path src/Main.java the h becomes
        // f/src/Main.java.
        String contentId = PropertyBag.computeId(pullRequestData.getContents());

        ReviewPath reviewPath;
        final ReviewAnchor anchor = pullRequestData.getAnchor();
        final CommitHash commitHash = anchor.getCommitHash();
        final BranchRef branchRef = anchor.getRef();
        final PullRequestId pullId = anchor.getReviewId();
        final String name = anchor.getName();


        // Ref anchors must also carry a commit; the ref name has refs/ removed and slashes turned
        // into spaces so it fits one segment.
        if (branchRef != null) {
            Checks.check(commitHash != null);
            reviewPath = ReviewPath.child(refName, refToPathName(branchRef));
            reviewPath = ReviewPath.child(reviewPath,
                toPathString(Checks.notNull(commitHash).getHash()));
        } else if (commitHash != null) {
            reviewPath = ReviewPath.child(commitName, toPathString(commitHash.getHash()));
        } else if (pullId != null) {
            reviewPath = ReviewPath.child(noteName, toPathString(pullId.asString()));
        } else
            reviewPath = ReviewPath.child(globalName,
                Checks.notNull(name));

        ReviewPath fileNamePath = pullRequestData.getSubPath();
        // Name anchors take no category segment; a missing sub-path becomes ROOT.
        if (name != null) {
            if (fileNamePath == null)
                fileNamePath = ReviewPath.ROOT;
            reviewPath = ReviewPath.concat(reviewPath, fileNamePath);
        } else {
            if (fileNamePath != null) {
                reviewPath = ReviewPath.concat(reviewPath, fileCategory);
                reviewPath = ReviewPath.concat(reviewPath, fileNamePath);
            } else {
                reviewPath = ReviewPath.concat(reviewPath, headCategory);
            }
        }

        // The review ID is split after two characters like a hash: ff0011 becomes ff/0011.
        final String buildId = pullRequestData.getReviewId().asString();
        ReviewPath innerPath = ReviewPath.child(ReviewPath.parse(buildId.substring(0, 2)),
            buildId.substring(2));
        reviewPath = ReviewPath.concat(reviewPath, innerPath);

        // The content ID forms the last segment, which collectCommits checks against the blob's
        // contents.
        reviewPath = ReviewPath.child(reviewPath, contentId);
        return reviewPath;
    }

    /**
     * Returns a string for the hash that includes a path split.
     */
    @NotNull
    private static String toPathString(@NotNull String shortHash) {
        // Hash a1b2c3 becomes a1/b2c3; strings of two characters or fewer fail the check.
        Checks.check(shortHash.length() > 2);
        return ReviewPath.child(ReviewPath.parse(shortHash.substring(0, 2)), shortHash.substring(2)).getPath();
    }

    private static String refToPathName(@NotNull BranchRef branchRef) {
        // refs/heads/main becomes heads main; parseAnchor turns the spaces back into slashes and
        // prefixes refs/ again.
        final String refsName = branchRef.getName();
        Checks.check(refsName.startsWith(refsPrefix));
        return refsName.substring(refsPrefix.length()).replace('/', ' ');
    }

    /**
     * @return the current HEAD
     * @throws ReadException when the review system has not been initialized yet
     */
    private static ObjectId resolveReviewHead(Repository repository) throws IOException, ReadException {
        final ObjectId reviewHead = repository.resolve("refs/meta/norterex/reviews");
        if (reviewHead == null)
            throw new ReadException("Not initialized yet.");
        return reviewHead;
    }

    /**
     * @param modifiedFiles map of {@code <path>} ↦ file content with {@code null}
     *                        content if to be deleted
     */
    private static void writeReviewTree(@NotNull Map<ReviewPath, byte[]> modifiedFiles,
        @NotNull Repository repository, @NotNull String commitMessage) throws IOException {
        // Rebuilds the whole tree: each old entry not named in modifiedFiles is copied with its
        // mode and blob, then each non-null value is inserted as a new blob, so a key mapped to
        // null is dropped and a key with content replaces the old entry.
        final ObjectId reviewHead = repository.resolve("refs/meta/norterex/reviews");
        final DirCache cache = DirCache.newInCore();
        final DirCacheBuilder builder = cache.builder();

        if (reviewHead != null) {
            final RevWalk revWalk = new RevWalk(repository);
            final RevCommit oldHead = revWalk.parseCommit(reviewHead);
            final TreeWalk treeWalk = new TreeWalk(repository);
            treeWalk.addTree(oldHead.getTree());
            treeWalk.setRecursive(true);
            while (treeWalk.next()) {
                byte[] path = treeWalk.getRawPath();
                if (modifiedFiles.containsKey(ReviewPath.parse(PathCodec.decode(path))))
                    continue;

                final DirCacheEntry cacheEntry = new DirCacheEntry(path);
                cacheEntry.setFileMode(treeWalk.getFileMode(0));
                cacheEntry.setObjectId(treeWalk.getObjectId(0));
                builder.add(cacheEntry);
            }
            treeWalk.close();
            revWalk.close();
        }
        final ObjectInserter inserter = repository.newObjectInserter();

        // add the new contents in path order
        final List<ReviewPath> additionsOrder = Iterables.sorted(modifiedFiles.keySet(), PathOrder.BY_PATH);
        for (ReviewPath mod : additionsOrder) {
            final byte[] fileContent = modifiedFiles.get(mod);
            if (fileContent == null)
                continue;

            byte[][] split = PathCodec.encode(mod.getPath());
            // A path must encode into exactly one byte array; otherwise it is rejected with an
            // IOException.
            if (split.length != 1)
                throw new IOException("Can't encode path '" + mod + "'.");
            final DirCacheEntry cacheEntry = new DirCacheEntry(split[0]);
            final ObjectId fileContentId = inserter.insert(Constants.OBJ_BLOB, fileContent);
            cacheEntry.setFileMode(FileMode.REGULAR_FILE);
            cacheEntry.setObjectId(fileContentId);
            builder.add(cacheEntry);
        }
        builder.finish();
        // Blobs and the tree share one inserter, flushed once before the commit refers to them.
        final ObjectId resultTree = cache.writeTree(inserter);

        inserter.flush();
        inserter.close();

        // The old head is the only parent, or there is none for a fresh database, making a root
        // commit; a reflog entry is written.
        writeCommit("refs/meta/norterex/reviews",
            reviewHead != null ? Collections.singletonList(reviewHead) : Collections.<ObjectId>emptyList(), resultTree,
            commitMessage, repository, true);
    }

    /**
     * Splits the path into the remaining path and the anchor, or returns null if the path
     * does not start with a valid anchor ({@code commit}, {@code ref}, {@code note} or {@code global}).
     */
    private static Pair<ReviewPath, ReviewAnchor> parseAnchor(ReviewPath reviewPath) {
        // Examples: commit/a1/b2c3/h/... gives a commit anchor and rest h/...; ref/heads
        // main/a1/b2c3/... gives a ref anchor for refs/heads/main; global/<name>/... gives a name
        // anchor with the rest as sub-path and ID.
        final ReviewPath headerName = reviewPath.getFirst();
        if (headerName == null) {
            LOG.warn("Could not extract anchor from '" + reviewPath + "'.");
            return null;
        }
        final ReviewPath headerContentHashPath = reviewPath.relativeToOrNull(headerName);
        if (headerContentHashPath == null) {
            LOG.warn("Could not extract anchor from '" + reviewPath + "'.");
            return null;
        }

        if (headerName.equals(commitName)) {
            final Pair<CommitHash, ReviewPath> hasherPair = parseCommitAnchor(headerContentHashPath);
            if (hasherPair == null) {
                LOG.warn("Could not extract commit from '" + reviewPath + "'.");
                return null;
            }

            ReviewAnchor reviewAnchor = ReviewAnchor.forCommit(hasherPair.getFirst());
            ReviewPath childReviewPath = hasherPair.getSecond();
            return new Pair<>(childReviewPath, reviewAnchor);
        } else if (headerName.equals(refName)) {
            final ReviewPath hashName = headerContentHashPath.getFirst();
            if (hashName == null) {
                LOG.warn("Could not extract ref from '" + headerContentHashPath + "'.");
                return null;
            }
            // Reverses refToPathName: heads main becomes heads/main, and refs/ is prefixed when
            // the anchor is built.
            final String refName = hashName.getName().replace(' ', '/');
            if (!BranchRef.isValid(refName)) {
                LOG.warn("Ignoring invalid ref from '" + headerContentHashPath + "'.");
                return null;
            }
            final ReviewPath referredPath = headerContentHashPath.relativeToOrNull(hashName);
            if (referredPath == null) {
                LOG.warn("Could not extract anchor from '" + reviewPath + "'.");
                return null;
            }

            final Pair<CommitHash, ReviewPath> hasherPair = parseCommitAnchor(referredPath);
            if (hasherPair == null) {
                LOG.warn("Could not extract commit from '" + referredPath + "'.");
                return null;
            }
            ReviewPath childReviewPath = hasherPair.getSecond();
            CommitHash commitHash = hasherPair.getFirst();

            ReviewAnchor reviewAnchor = ReviewAnchor.forRef(BranchRef.create("refs/" + refName),
                commitHash);
            return new Pair<>(childReviewPath, reviewAnchor);
        } else if (headerName.equals(noteName)) {
            final Pair<CommitHash, ReviewPath> hasherPair = parseCommitAnchor(headerContentHashPath);
            if (hasherPair == null) {
                LOG.warn("Could not extract review ID from '" + reviewPath + "'.");
                return null;
            }

            // Note anchors store the referred review ID split like a hash, so it must pass
            // CommitHashes.isValid before conversion.
            ReviewAnchor reviewAnchor = ReviewAnchor.forReview(PullRequestId.fromCommitHash(hasherPair.getFirst()));
            ReviewPath childReviewPath = hasherPair.getSecond();
            if (childReviewPath == null) {
                LOG.warn("Could not extract review ID from '" + reviewPath + "'.");
                return null;
            }
            return new Pair<>(childReviewPath, reviewAnchor);
        } else if (headerName.equals(globalName)) {
            final ReviewPath idName = headerContentHashPath.getFirst();
            if (idName == null) {
                LOG.warn("Could not extract prefix from '" + headerContentHashPath + "'.");
                return null;
            }
            final ReviewPath refPath = headerContentHashPath.relativeToOrNull(idName);
            if (refPath == null) {
                LOG.warn("Could not extract anchor from '" + reviewPath + "'.");
                return null;
            }

            // The name is one segment; everything after it is returned as sub-path, ID and content
            // ID.
            ReviewAnchor reviewAnchor = ReviewAnchor.forName(idName.getName());
            return new Pair<>(refPath, reviewAnchor);
        } else {
            LOG.warn("Ignoring invalid anchor '" + headerName + "' of '" + headerContentHashPath + "'.");
            return null;
        }
    }

    /**
     * Parses the split commit hash into a full hash and a sub-path.
     *
     * @param hashedHeaderContentPath path starting with the first two characters of the hash,
     *                                followed by the remaining characters
     */
    private static Pair<CommitHash, ReviewPath> parseCommitAnchor(@NotNull ReviewPath hashedHeaderContentPath) {
        // Joins the first two segments and validates them as a hash: a1/b2c3/h/... gives a1b2c3
        // with rest h/...; fewer than two segments or an invalid hash yield null.
        final ReviewPath headerName = hashedHeaderContentPath.getFirst();
        if (headerName == null)
            return null;
        final ReviewPath contentHash = hashedHeaderContentPath.relativeTo(headerName);
        final ReviewPath shortHashPath = contentHash.getFirst();
        if (shortHashPath == null)
            return null;

        final ReviewPath headerContentHashPath = contentHash.relativeTo(shortHashPath);

        final String hash = headerName.getPath() + shortHashPath.getPath();
        if (!CommitHashes.isValid(hash))
            return null;

        return new Pair<>(CommitHashes.parse(hash), headerContentHashPath);
    }

    /**
     * @return the collected commits
     */
    private static Set<CommitHash> collectPushRefs(@NotNull Remote myRemote, @NotNull Collection<CommitHash> localOnlyReviewCommitTargets,
        @NotNull RepoContext repoContext) throws ReadException {
        // Known commits are the tips of this remote's branches and candidates are commits targeted
        // by local-only entries; RefCollector.collect with COMMITS fills out, which becomes the
        // returned set.
        final RefCollector refCollector = new RefCollector(repoContext);
        // add the commits of the remote's branches
        for (BranchRef commitKey : RemoteRefs.getRemoteBranches(repoContext)) {
            // Branches of other remotes are not counted as known.
            if (!RemoteKey.matches(myRemote, commitKey.getRemoteName()))
                continue;
            refCollector.addKnown(repoContext.resolveExisting(commitKey));
        }
        // add all commits that are only present in local reviews
        for (CommitHash myCommit : localOnlyReviewCommitTargets)
            refCollector.addCandidate(myCommit);

        final List<CommitHash> out = new ArrayList<>();
        refCollector.collect(null, out, null, RefCollectorFlag.COMMITS);

        return new HashSet<>(out);
    }

    /**
     * Prefixes shared by the ref-name builders and parsers: remoteRefsPrefix is
     * refs/meta/norterex/remotes/ and commitsPrefix is refs/meta/norterex/commits/.
     */
    private final static String refsPrefix = "refs/";
    private final static String reviewsSuffix = "reviews";
    private static final String commitsPrefix = refsPrefix + "meta/norterex/commits/";
    private final static String remoteRefsPrefix = refsPrefix + "meta/norterex" + "/remotes/";

}
