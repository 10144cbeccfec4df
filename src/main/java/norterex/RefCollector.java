package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * Finds which candidate commits are reachable from a set of known commits.
 */
public final class RefCollector {
    private final RepoContext repoContext;
    private final Set<CommitHash> known = new LinkedHashSet<>();
    private final Set<CommitHash> candidates = new LinkedHashSet<>();

    public RefCollector(@NotNull RepoContext repoContext) {
        this.repoContext = repoContext;
    }

    public void addKnown(@NotNull CommitHash commit) {
        known.add(commit);
    }

    public void addCandidate(@NotNull CommitHash commit) {
        candidates.add(commit);
    }

    /**
     * Puts the candidates reachable from a known commit into {@code reachable} and, when given,
     * the others into {@code unreachable}. A candidate missing from the repository is unreachable.
     *
     * @param monitor a cancel stops the walk early, leaving the lists empty; may be null
     */
    public void collect(TaskMonitor monitor, @NotNull List<CommitHash> reachable, List<CommitHash> unreachable,
        @NotNull RefCollectorFlag flag) throws ReadException {
        Checks.check(flag == RefCollectorFlag.COMMITS);
        try (RevWalk walk = new RevWalk(repoContext.getRepository())) {
            List<CommitHash> present = new ArrayList<>();
            List<CommitHash> missing = new ArrayList<>();
            for (CommitHash candidate : candidates) {
                try {
                    walk.markStart(walk.parseCommit(CommitHashes.toObjectId(candidate)));
                    present.add(candidate);
                } catch (MissingObjectException e) {
                    missing.add(candidate);
                }
            }
            for (CommitHash commit : known) {
                try {
                    walk.markUninteresting(walk.parseCommit(CommitHashes.toObjectId(commit)));
                } catch (MissingObjectException e) {
                    // a known ref whose commit is gone reaches nothing
                }
            }
            // The walk yields exactly the commits not reachable from a known one.
            Set<CommitHash> notReachable = new HashSet<>();
            for (RevCommit commit : walk) {
                if (monitor != null && monitor.isCanceled())
                    return;
                notReachable.add(CommitHashes.fromObjectId(commit));
            }
            for (CommitHash candidate : present) {
                if (notReachable.contains(candidate))
                    missing.add(candidate);
                else
                    reachable.add(candidate);
            }
            if (unreachable != null)
                unreachable.addAll(missing);
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }
}
