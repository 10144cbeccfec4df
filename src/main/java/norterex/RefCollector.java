package norterex;

import java.io.IOException;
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
        Set<CommitHash> found = new HashSet<>();
        try (RevWalk walk = new RevWalk(repoContext.getRepository())) {
            walk.setRetainBody(false);
            for (CommitHash commit : known) {
                try {
                    walk.markStart(walk.parseCommit(CommitHashes.toObjectId(commit)));
                } catch (MissingObjectException e) {
                    // a known ref whose commit is gone reaches nothing
                }
            }
            // The whole history of the known commits is walked (not bounded by commit times, which
            // may be equal or skewed), stopping once every candidate has been seen.
            for (RevCommit commit : walk) {
                if (monitor != null && monitor.isCanceled())
                    return;
                CommitHash hash = CommitHashes.fromObjectId(commit);
                if (candidates.contains(hash) && found.add(hash) && found.size() == candidates.size())
                    break;
            }
        } catch (IOException e) {
            throw new ReadException(e);
        }
        for (CommitHash candidate : candidates) {
            if (found.contains(candidate))
                reachable.add(candidate);
            else if (unreachable != null)
                unreachable.add(candidate);
        }
    }
}
