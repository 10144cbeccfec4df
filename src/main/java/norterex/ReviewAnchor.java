package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Where a review entry is stored: on a commit, on a ref and its commit, on another review or under
 * a name. Exactly the fields of its kind are set.
 */
public final class ReviewAnchor {
    private final CommitHash commitHash;
    private final BranchRef ref;
    private final PullRequestId reviewId;
    private final String name;

    private ReviewAnchor(CommitHash commitHash, BranchRef ref, PullRequestId reviewId, String name) {
        this.commitHash = commitHash;
        this.ref = ref;
        this.reviewId = reviewId;
        this.name = name;
    }

    public static ReviewAnchor forCommit(@NotNull CommitHash commitHash) {
        return new ReviewAnchor(Checks.notNull(commitHash), null, null, null);
    }

    public static ReviewAnchor forRef(@NotNull BranchRef ref, @NotNull CommitHash commitHash) {
        return new ReviewAnchor(Checks.notNull(commitHash), Checks.notNull(ref), null, null);
    }

    public static ReviewAnchor forReview(@NotNull PullRequestId reviewId) {
        return new ReviewAnchor(null, null, Checks.notNull(reviewId), null);
    }

    public static ReviewAnchor forName(@NotNull String name) {
        return new ReviewAnchor(null, null, null, Checks.notNull(name));
    }

    /** The commit of a commit or ref anchor. */
    public CommitHash getCommitHash() {
        return commitHash;
    }

    public BranchRef getRef() {
        return ref;
    }

    public PullRequestId getReviewId() {
        return reviewId;
    }

    public String getName() {
        return name;
    }

    /** The commit of a plain commit anchor: comments are stored there. */
    public CommitHash getCommentRef() {
        return ref == null ? commitHash : null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReviewAnchor))
            return false;
        ReviewAnchor other = (ReviewAnchor) o;
        return Objects.equals(commitHash, other.commitHash) && Objects.equals(ref, other.ref)
            && Objects.equals(reviewId, other.reviewId) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commitHash, ref, reviewId, name);
    }

    @Override
    public String toString() {
        if (ref != null)
            return ref.getName() + "@" + commitHash;
        if (commitHash != null)
            return commitHash.getHash();
        return reviewId != null ? reviewId.asString() : name;
    }
}
