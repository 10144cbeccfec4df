/*
 * Identifies a commit purely by its hash as a CommitSource; equality, hashing and text all come
 * from that hash.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A review database commit given by its hash, such as the local database head.
 */
public final class CommitAnchor implements CommitSource {
    private final CommitHash commitHash;

    public CommitAnchor(@NotNull CommitHash commitHash) {
        // A null hash fails here with IllegalStateException, so the methods below can dereference
        // it without a check.
        this.commitHash = Checks.notNull(commitHash);
    }

    @Override
    public CommitHash getCommitHash() {
        return commitHash;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CommitAnchor && commitHash.equals(((CommitAnchor) o).commitHash);
    }

    @Override
    public int hashCode() {
        return commitHash.hashCode();
    }

    @Override
    public String toString() {
        return commitHash.toString();
    }
}
