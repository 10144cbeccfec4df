/*
 * Lists the remote-tracking branches by scanning every ref name in the repository for the
 * refs/remotes prefix, then returns them sorted by name.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;

/**
 * The remote-tracking branches of a repository.
 */
public final class RemoteRefs {
    private RemoteRefs() {
    }

    /** The refs under refs/remotes. */
    public static List<BranchRef> getRemoteBranches(@NotNull RepoContext repoContext) {
        List<BranchRef> branches = new ArrayList<>();
        // Only the ref names are read; what each ref points to is not resolved here.
        for (String name : repoContext.getRepository().getAllRefs().keySet())
            if (name.startsWith(Constants.R_REMOTES))
                branches.add(BranchRef.create(name));
        return Iterables.sorted(branches, Order.BY_NAME);
    }
}
