/*
 * Gives access to one file path in three versions of a repository: the working tree read straight
 * from disk, the index through the DirCache, and HEAD through the commit's tree. accepts and open
 * share blobId, which turns the index or HEAD version into a blob id, so both agree on when a file
 * exists.
 */
package norterex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Reads the HEAD, index or working-tree version of a repository's files.
 */
public final class ContentStreams {
    private final Repository repository;

    ContentStreams(Repository repository) {
        this.repository = repository;
    }

    /**
     * True when the file exists in that version.
     */
    public boolean accepts(ReviewPath path, StreamFilter filter) throws ReadException {
        if (filter == StreamFilter.WORKING_TREE) {
            // Only a regular file counts; a directory at that path makes this false.
            return new File(repository.getWorkTree(), path.getPath()).isFile();
        }
        return blobId(path, filter) != null;
    }

    public InputStream open(ReviewPath path, StreamFilter filter) throws ReadException {
        try {
            if (filter == StreamFilter.WORKING_TREE) {
                // A missing file throws FileNotFoundException, an IOException, which becomes a
                // ReadException below.
                return new FileInputStream(new File(repository.getWorkTree(), path.getPath()));
            }
            ObjectId id = blobId(path, filter);
            if (id == null) {
                throw new ReadException("'" + path + "' does not exist in " + filter + ".");
            }
            return repository.open(id).openStream();
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    private ObjectId blobId(ReviewPath path, StreamFilter filter) throws ReadException {
        try {
            if (filter == StreamFilter.INDEX) {
                DirCache cache = repository.readDirCache();
                DirCacheEntry entry = cache.getEntry(path.getPath());
                return entry != null ? entry.getObjectId() : null;
            }
            // Any filter other than INDEX and WORKING_TREE reads HEAD; an unborn HEAD, as in a
            // fresh repository, has no files.
            ObjectId head = repository.resolve("HEAD");
            if (head == null) {
                return null;
            }
            try (RevWalk walk = new RevWalk(repository);
                 TreeWalk treeWalk = TreeWalk.forPath(repository, path.getPath(), walk.parseCommit(head).getTree())) {
                // forPath gives null when the path is absent, and a subtree means the path names a
                // directory; neither counts as a file.
                return treeWalk != null && !treeWalk.isSubtree() ? treeWalk.getObjectId(0) : null;
            }
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }
}
