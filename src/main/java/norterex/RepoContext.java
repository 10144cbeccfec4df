/*
 * Wraps one JGit repository and turns ref and commit lookups into the program's own CommitHash and
 * Commit values, rethrowing JGit's IOException as ReadException. resolveExisting builds on resolve
 * by treating a missing ref as an error. getCommit parses a commit with a short-lived RevWalk to
 * collect its parent hashes.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * One open repository.
 */
public final class RepoContext {
    private final Repository repository;

    public RepoContext(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }

    public StoredConfig getConfig() {
        return repository.getConfig();
    }

    /**
     * The commit the ref points to, or null when the ref does not exist.
     */
    public CommitHash resolve(BranchRef ref) throws ReadException {
        try {
            ObjectId id = repository.resolve(ref.getName());
            // JGit's resolve returns null for an unknown name, and that null is passed on instead
            // of an exception.
            return id != null ? CommitHashes.fromObjectId(id) : null;
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    public CommitHash resolveExisting(BranchRef ref) throws ReadException {
        CommitHash hash = resolve(ref);
        // Turns the null of a missing ref into an error that names the ref.
        if (hash == null) {
            throw new ReadException("Ref '" + ref.getName() + "' does not exist.");
        }
        return hash;
    }

    public boolean hasCommit(CommitHash hash) {
        return repository.hasObject(CommitHashes.toObjectId(hash));
    }

    public Commit getCommit(CommitHash hash) throws ReadException {
        // try-with-resources closes the walk after each call, so no walk state is shared between
        // calls.
        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(CommitHashes.toObjectId(hash));
            List<CommitHash> parents = new ArrayList<>();
            for (RevCommit parent : commit.getParents()) {
                parents.add(CommitHashes.fromObjectId(parent));
            }
            return new Commit(hash, parents);
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }
}
