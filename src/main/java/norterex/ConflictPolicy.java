package norterex;

import java.util.Set;

/**
 * Decides which local-only review entries are withheld when the review database is pushed.
 */
public interface ConflictPolicy {
    /** Withholds an entry whose commit the remote does not have. */
    ConflictPolicy DEFAULT = (commit, pushedCommits) -> !pushedCommits.contains(commit);

    /**
     * @param commit        the commit the entry is anchored to
     * @param pushedCommits the commits the remote has
     */
    boolean shouldSkip(CommitHash commit, Set<CommitHash> pushedCommits);
}
