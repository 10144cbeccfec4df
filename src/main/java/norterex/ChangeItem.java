/*
 * Builds the rows of a file table from a JGit repository in two ways. One merges the working-tree
 * status per path into index and worktree states and adds staged renames and copies found against
 * HEAD. The other diffs HEAD against its first parent. Both use the shared diff helper, which
 * walks two trees recursively and runs rename detection, and both flag paths that clash when case
 * is ignored. Rows are later tested against a StatusMatcher through matches, and read failures
 * surface as ReadException.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * One row of a file table. A working-tree row has no change; a head-commit row has a change,
 * no index status and an unchanged worktree state. The origin is the row's own path, the source
 * path where its content came from (the old path of a rename or copy); duplicate marks a path
 * another row has too when case is ignored.
 */
public record ChangeItem(Node node, IndexStatus indexStatus, ContentState worktreeState, Change change,
                         BlobId objectId, String origin, SourcePath sourcePath, boolean duplicate) {

    public record Node(String path) {
        /**
         * Example: src/App.java gives App.java; a path without a slash comes back whole, because
         * lastIndexOf returns -1.
         */
        public String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public record SourcePath(String text) {
    }

    public boolean matches(StatusMatcher matcher) {
        // A missing index status or worktree state reaches the matcher as null rather than as a
        // wrapper; head-commit rows always pass null for the index side.
        return matcher.matches(indexStatus != null ? new ChangeKey(indexStatus) : null,
                               worktreeState != null ? new ChangeDetails(worktreeState) : null, change);
    }

    /**
     * The rows of JGit's status of the working tree, sorted by path. Renames and copies staged
     * in the index are found with JGit's rename detection against HEAD.
     */
    public static List<ChangeItem> fromWorkingTree(Repository repository) throws ReadException {
        Status status;
        try (Git git = new Git(repository)) {
            status = git.status().call();
        } catch (GitAPIException e) {
            throw new ReadException(e);
        }
        Map<String, IndexStatus> index = new HashMap<>();
        Map<String, ContentState> worktree = new HashMap<>();
        Map<String, String> sources = new HashMap<>();
        put(index, status.getAdded(), IndexStatus.ADDED);
        put(index, status.getChanged(), IndexStatus.STAGED);
        put(index, status.getRemoved(), IndexStatus.REMOVED);
        put(worktree, status.getModified(), ContentState.MODIFIED);
        put(worktree, status.getMissing(), ContentState.MISSING);
        put(worktree, status.getUntracked(), ContentState.UNTRACKED);
        put(worktree, status.getIgnoredNotInIndex(), ContentState.IGNORED);
        // Conflicting paths are put last, so UNMERGED and CONFLICT overwrite any status an earlier
        // put gave the same path.
        put(index, status.getConflicting(), IndexStatus.UNMERGED);
        put(worktree, status.getConflicting(), ContentState.CONFLICT);

        // Rename detection runs only when something was added to the index, since a staged rename
        // or copy appears in the status as an added new path.
        if (!status.getAdded().isEmpty()) {
            // Compares HEAD's tree, or an empty tree when there is no HEAD, against the index.
            for (DiffEntry entry : diff(repository, headTree(repository), new DirCacheIterator(readIndex(repository)))) {
                // Entries touching a conflicting path on either side keep their conflict states
                // and get no rename or copy status.
                boolean conflicting = status.getConflicting().contains(entry.getOldPath()) || status.getConflicting().contains(entry.getNewPath());
                if (!conflicting && (entry.getChangeType() == DiffEntry.ChangeType.RENAME || entry.getChangeType() == DiffEntry.ChangeType.COPY)) {
                    String oldPath = entry.getOldPath();
                    // The new path's index status becomes RENAMED or COPIED and its source is
                    // recorded; staging a move of a.txt to b.txt gives b.txt RENAMED with source
                    // a.txt.
                    index.put(entry.getNewPath(), entry.getChangeType() == DiffEntry.ChangeType.RENAME ? IndexStatus.RENAMED : IndexStatus.COPIED);
                    sources.put(entry.getNewPath(), oldPath);
                    // For a rename, the old path's row is dropped because the rename row covers
                    // it, unless an untracked file now sits at the old path, which then keeps its
                    // own row.
                    if (entry.getChangeType() == DiffEntry.ChangeType.RENAME && worktree.get(oldPath) != ContentState.UNTRACKED) {
                        index.remove(oldPath);
                        worktree.remove(oldPath);
                    }
                }
            }
        }

        // The TreeSet merges the paths of both maps and sorts them, so each path yields exactly
        // one row, in path order.
        Set<String> paths = new TreeSet<>(index.keySet());
        paths.addAll(worktree.keySet());
        Set<String> duplicates = duplicates(paths);
        List<ChangeItem> items = new ArrayList<>();
        for (String path : paths) {
            IndexStatus indexStatus = index.get(path);
            ContentState state = worktree.get(path);
            if (state == null) {
                // A path known only to the index gets a derived worktree state: REMOVED when the
                // index removed it, otherwise UNCHANGED.
                state = indexStatus == IndexStatus.REMOVED ? ContentState.REMOVED : ContentState.UNCHANGED;
            }
            // Only unmerged rows carry an object id, and each such row reads the index again to
            // find our side's blob.
            BlobId objectId = indexStatus == IndexStatus.UNMERGED ? BlobId.of(ourSide(repository, path)) : null;
            // The source path falls back to the row's own path when no rename or copy source was
            // recorded.
            items.add(new ChangeItem(new Node(path), indexStatus, state, null, objectId, path,
                                     new SourcePath(sources.getOrDefault(path, path)), duplicates.contains(lower(path))));
        }
        return items;
    }

    /**
     * The rows of HEAD's changes against its first parent (against nothing for a root commit);
     * none when there is no HEAD.
     */
    public static List<ChangeItem> fromHeadCommit(Repository repository) throws ReadException {
        List<DiffEntry> entries;
        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId head = repository.resolve("HEAD");
            // A repository without a resolvable HEAD, such as one with no commits, yields an empty
            // list.
            if (head == null) {
                return new ArrayList<>();
            }
            RevCommit commit = walk.parseCommit(head);
            // A root commit is compared with an empty tree, so each of its files comes out as
            // ADDED.
            AbstractTreeIterator parentTree = commit.getParentCount() > 0
                ? treeOf(repository, walk.parseCommit(commit.getParent(0)))
                : new EmptyTreeIterator();
            entries = diff(repository, parentTree, treeOf(repository, commit));
        } catch (IOException e) {
            throw new ReadException(e);
        }
        // JGit splits a file whose type changed (e.g. into a symbolic link) into a delete and an add.
        Set<String> added = new TreeSet<>();
        Set<String> removed = new TreeSet<>();
        // First pass collects the new paths of all adds and the old paths of all deletes.
        for (DiffEntry entry : entries) {
            if (entry.getChangeType() == DiffEntry.ChangeType.ADD) {
                added.add(entry.getNewPath());
            } else if (entry.getChangeType() == DiffEntry.ChangeType.DELETE) {
                removed.add(entry.getOldPath());
            }
        }
        List<String> paths = new ArrayList<>();
        List<DiffEntry> kept = new ArrayList<>();
        for (DiffEntry entry : entries) {
            // The delete half of each delete/add pair on one path is dropped. paths stays
            // index-aligned with kept, holding the old path for deletes and the new path
            // otherwise.
            if (entry.getChangeType() != DiffEntry.ChangeType.DELETE || !added.contains(entry.getOldPath())) {
                kept.add(entry);
                paths.add(entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath());
            }
        }
        Set<String> duplicates = duplicates(paths);
        List<ChangeItem> items = new ArrayList<>();
        for (int i = 0; i < kept.size(); i++) {
            DiffEntry entry = kept.get(i);
            String path = paths.get(i);
            // An add whose path was also deleted becomes TYPE_CHANGED, so a delete of x plus an
            // add of x leaves one row x. Every other entry maps through changeOf.
            Change change = entry.getChangeType() == DiffEntry.ChangeType.ADD && removed.contains(path) ? Change.TYPE_CHANGED : changeOf(entry);
            // Only renames and copies point at their old path as source; every other row is its
            // own source.
            String source = change == Change.RENAMED || change == Change.COPIED ? entry.getOldPath() : path;
            items.add(new ChangeItem(new Node(path), null, ContentState.UNCHANGED, change, null, path,
                                     new SourcePath(source), duplicates.contains(lower(path))));
        }
        return items;
    }

    private static Change changeOf(DiffEntry entry) {
        switch (entry.getChangeType()) {
            case ADD:
                return Change.ADDED;
            case DELETE:
                return Change.REMOVED;
            case RENAME:
                return Change.RENAMED;
            case COPY:
                return Change.COPIED;
            default:
                // MODIFY entries land in this default branch.
                return Change.MODIFIED;
        }
    }

    private static List<DiffEntry> diff(Repository repository, AbstractTreeIterator oldTree, AbstractTreeIterator newTree) throws ReadException {
        try (TreeWalk walk = new TreeWalk(repository)) {
            walk.setRecursive(true);
            walk.addTree(oldTree);
            walk.addTree(newTree);
            // ANY_DIFF keeps only paths whose entries differ between the two trees, and recursion
            // yields files rather than subtrees.
            walk.setFilter(TreeFilter.ANY_DIFF);
            RenameDetector detector = new RenameDetector(repository);
            // The detector may pair delete and add entries with similar content into RENAME or
            // COPY entries; compute returns the resulting list.
            detector.addAll(DiffEntry.scan(walk));
            return detector.compute();
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    private static AbstractTreeIterator headTree(Repository repository) throws ReadException {
        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId head = repository.resolve("HEAD");
            // Without a HEAD the index is compared with an empty tree, so each index entry looks
            // added.
            return head != null ? treeOf(repository, walk.parseCommit(head)) : new EmptyTreeIterator();
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    private static AbstractTreeIterator treeOf(Repository repository, RevCommit commit) throws IOException {
        CanonicalTreeParser parser = new CanonicalTreeParser();
        try (ObjectReader reader = repository.newObjectReader()) {
            parser.reset(reader, commit.getTree());
        }
        return parser;
    }

    /**
     * The object id of our side (stage 2) of an unmerged path, or null when our side deleted it.
     */
    private static ObjectId ourSide(Repository repository, String path) throws ReadException {
        DirCache index = readIndex(repository);
        // findEntry gives the first entry for the path, or a negative value that ends the loop at
        // once. Stages of one path sit next to each other, so the scan moves forward while the
        // path still matches.
        for (int i = index.findEntry(path); i >= 0 && i < index.getEntryCount() && index.getEntry(i).getPathString().equals(path); i++) {
            // Stage 2 holds our side of the merge; finding no stage-2 entry returns null.
            if (index.getEntry(i).getStage() == DirCacheEntry.STAGE_2) {
                return index.getEntry(i).getObjectId();
            }
        }
        return null;
    }

    private static DirCache readIndex(Repository repository) throws ReadException {
        try {
            return repository.readDirCache();
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    private static <V> void put(Map<String, V> map, Set<String> paths, V value) {
        for (String path : paths) {
            map.put(path, value);
        }
    }

    /**
     * Keys are lowercased so that README.md and readme.md collide, and the set holds the lowercase
     * form; [A.txt, a.txt, b] gives {a.txt}, which callers test with lower(path).
     */
    private static Set<String> duplicates(Iterable<String> paths) {
        Set<String> seen = new TreeSet<>();
        Set<String> duplicates = new TreeSet<>();
        for (String path : paths) {
            if (!seen.add(lower(path))) {
                duplicates.add(lower(path));
            }
        }
        return duplicates;
    }

    private static String lower(String path) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, such as Turkish
        // rules for the letter I.
        return path.toLowerCase(Locale.ROOT);
    }
}
