package norterex;

import java.util.Collections;
import java.util.Set;

/**
 * The loaded review database: its head commit and the remotes whose databases are tracked.
 */
public final class ReviewData {
    private final CommitHash commitHash;
    private final Set<RemoteKey> remoteKeys;

    public ReviewData(CommitHash commitHash, Set<RemoteKey> remoteKeys) {
        this.commitHash = commitHash;
        this.remoteKeys = Collections.unmodifiableSet(remoteKeys);
    }

    public CommitHash getCommitHash() {
        return commitHash;
    }

    public Set<RemoteKey> getRemoteKeys() {
        return remoteKeys;
    }
}
