/*
 * Pairs a branch ref with the commit it points to as an immutable value; both are set once in the
 * constructor and returned unchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A branch and the commit it points to.
 */
public final class ReviewHeadInfo {
    private final BranchRef ref;
    private final CommitHash commit;

    public ReviewHeadInfo(@NotNull BranchRef ref, @NotNull CommitHash commit) {
        this.ref = ref;
        this.commit = commit;
    }

    @NotNull
    public BranchRef getRef() {
        return ref;
    }

    @NotNull
    public CommitHash getCommit() {
        return commit;
    }
}
