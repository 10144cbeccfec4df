/*
 * Holds a commit's hash together with the hashes of its parents; toString shows only the hash.
 */
package norterex;

import java.util.List;

/**
 * A commit of the repository: its hash and its parents.
 */
public final class Commit {
    private final CommitHash hash;
    private final List<CommitHash> parents;

    Commit(CommitHash hash, List<CommitHash> parents) {
        this.hash = hash;
        // The list is stored as passed in; this class makes no copy of it.
        this.parents = parents;
    }

    public CommitHash getCommitHash() {
        return hash;
    }

    public List<CommitHash> getParents() {
        return parents;
    }

    @Override
    public String toString() {
        return hash.toString();
    }
}
