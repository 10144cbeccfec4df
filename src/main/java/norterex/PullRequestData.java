package norterex;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of the review database: the review it belongs to, its anchor, an optional sub-path
 * below the anchor and its content. Equal entries have the same review id, anchor, sub-path and
 * content id.
 */
public final class PullRequestData {
    private final PullRequestId reviewId;
    private final ReviewAnchor anchor;
    private final ReviewPath subPath;
    private final PropertyBag contents;
    private final Set<CommitSource> refsWithOtherContent;
    private final Set<CommitSource> refsWithSameContent;

    /**
     * @param refsWithOtherContent compared databases that lack this entry, or null for none
     * @param refsWithSameContent  compared databases that have this entry while the head lacks it,
     *                             or null for none
     */
    public PullRequestData(@NotNull PullRequestId reviewId, @NotNull ReviewAnchor anchor, ReviewPath subPath,
        @NotNull PropertyBag contents, Set<CommitSource> refsWithOtherContent, Set<CommitSource> refsWithSameContent) {
        this.reviewId = Checks.notNull(reviewId);
        this.anchor = Checks.notNull(anchor);
        this.subPath = subPath;
        this.contents = Checks.notNull(contents);
        this.refsWithOtherContent = refsWithOtherContent != null ? refsWithOtherContent : Collections.<CommitSource>emptySet();
        this.refsWithSameContent = refsWithSameContent != null ? refsWithSameContent : Collections.<CommitSource>emptySet();
    }

    public PullRequestId getReviewId() {
        return reviewId;
    }

    public ReviewAnchor getAnchor() {
        return anchor;
    }

    /** The sub-path below the anchor, or null. */
    public ReviewPath getSubPath() {
        return subPath;
    }

    public PropertyBag getContents() {
        return contents;
    }

    public Set<CommitSource> getRefsWithOtherContent() {
        return refsWithOtherContent;
    }

    public Set<CommitSource> getRefsWithSameContent() {
        return refsWithSameContent;
    }

    /** The property {@code merge-commit}, or null when absent or no commit hash. */
    public CommitHash getMergeCommit() {
        return commitProperty("merge-commit");
    }

    /** The property {@code rebase-commit}, or null when absent or no commit hash. */
    public CommitHash getRebaseCommit() {
        return commitProperty("rebase-commit");
    }

    /** The property {@code latest-review}, or null. */
    public String getLatestReview() {
        return contents.getProperty("latest-review");
    }

    /** The property {@code comments}, or null. */
    public String getComments() {
        return contents.getProperty("comments");
    }

    private CommitHash commitProperty(String key) {
        String value = contents.getProperty(key);
        return CommitHashes.isValid(value) ? CommitHashes.parse(value) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PullRequestData))
            return false;
        PullRequestData other = (PullRequestData) o;
        return reviewId.equals(other.reviewId) && anchor.equals(other.anchor) && Objects.equals(storedSubPath(), other.storedSubPath())
            && PropertyBag.computeId(contents).equals(PropertyBag.computeId(other.contents));
    }

    @Override
    public int hashCode() {
        return Objects.hash(reviewId, anchor, storedSubPath(), PropertyBag.computeId(contents));
    }

    /** A name anchor stores no sub-path as the root, and reads it back so. */
    private ReviewPath storedSubPath() {
        return subPath == null && anchor.getName() != null ? ReviewPath.ROOT : subPath;
    }

    @Override
    public String toString() {
        return anchor + (subPath != null ? ", " + subPath : "") + ": " + contents.getSummary();
    }
}
