/*
 * Immutable value pairing a remote with the commit hash its tracking ref points to, exposed as a
 * CommitSource through getCommitHash; equality, hashing and the remote@hash text all use both
 * parts.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The local copy of a remote's review database: the remote and the commit its tracking ref points to.
 */
public final class LocalCommitRef implements CommitSource {
    private final RemoteKey remoteKey;
    private final CommitHash commitHash;

    public LocalCommitRef(@NotNull RemoteKey remoteKey, @NotNull CommitHash commitHash) {
        this.remoteKey = Checks.notNull(remoteKey);
        this.commitHash = Checks.notNull(commitHash);
    }

    @Override
    public CommitHash getCommitHash() {
        return commitHash;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both the remote and the commit match, so one commit seen through two
        // remotes gives two distinct values; hashCode hashes the same two fields to stay
        // consistent with this.
        return o instanceof LocalCommitRef && remoteKey.equals(((LocalCommitRef) o).remoteKey)
            && commitHash.equals(((LocalCommitRef) o).commitHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(remoteKey, commitHash);
    }

    @Override
    public String toString() {
        return remoteKey + "@" + commitHash;
    }
}
