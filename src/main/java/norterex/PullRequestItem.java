/*
 * Wraps one pull request record as a list entry. It takes the source head, verdict and repository
 * from a PullRequestSummary read from the record, the description from the record's summary text,
 * and the id from its anchor. create returns null when the record yields no summary. A head passed
 * in for checking marks the item outdated when the summary's source head differs from it; passing
 * null never marks it outdated.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class PullRequestItem {
  private final PullRequestData pullRequest;
  private final CommitHash sourceHead;
  private final ReviewVerdict kind;
  private final String description;
  private final PullRequestId pullRequestId;
  private final ReviewRepository repository;
  private final boolean outdated;

  public static PullRequestItem create(@NotNull PullRequestData pullRequest, CommitHash headCheck) {
    if(pullRequest == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      PullRequestSummary summary = PullRequestSummary.fromPullRequest(pullRequest);
      // Returns null rather than throwing, so callers must filter out records that
      // PullRequestSummary.fromPullRequest rejects.
      return summary != null?new PullRequestItem(pullRequest, summary, headCheck):null;
    }
  }

  private PullRequestItem(@NotNull PullRequestData pullRequest, @NotNull PullRequestSummary summary, CommitHash headCheck) {
    if(pullRequest == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else if(summary == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
    else {
      this.pullRequest = pullRequest;
      // sourceHead and kind can be null here, since PullRequestSummary may read them as null.
      // Their getters do no null check.
      this.sourceHead = summary.getSourceHead();
      this.kind = summary.getKind();
      this.description = pullRequest.getContents().getSummary();
      // The id is taken from the anchor's review id, while toString prints the entry's own review
      // id; the two are separate values.
      this.pullRequestId = pullRequest.getAnchor().getReviewId();
      this.repository = summary.getRepository();
      // Example: with headCheck null, outdated is false. With headCheck equal to the summary's
      // source head it is false, and with any other head it is true.
      this.outdated = headCheck != null && !Comparisons.equal(summary.getSourceHead(), headCheck);
    }
  }

  @Override
  public String toString() {
    return "[" + this.pullRequest.getReviewId() + "]" + " <" + this.kind + "> " + this.description;
  }

  public boolean hasLatestReview() {
    // Both checks only test the record's own getters for null.
    return this.pullRequest.getLatestReview() != null;
  }

  public boolean hasComments() {
    return this.pullRequest.getComments() != null;
  }

  public CommitHash getSourceHead() {
    return this.sourceHead;
  }

  public ReviewVerdict getKind() {
    return this.kind;
  }

  @NotNull
  public PullRequestId getPullRequestId() {
    PullRequestId pullRequestId = this.pullRequestId;
    if(pullRequestId == null) throw new IllegalStateException("@NotNull method must not return null");
    else return pullRequestId;
  }

  @NotNull
  public String getDescription() {
    String description = this.description;
    if(description == null) throw new IllegalStateException("@NotNull method must not return null");
    else return description;
  }

  @NotNull
  public ReviewRepository getRepository() {
    ReviewRepository repository = this.repository;
    if(repository == null) throw new IllegalStateException("@NotNull method must not return null");
    else return repository;
  }

  @NotNull
  public PullRequestData getPullRequest() {
    PullRequestData pullRequest = this.pullRequest;
    if(pullRequest == null) throw new IllegalStateException("@NotNull method must not return null");
    else return pullRequest;
  }

  public boolean isOutdated() {
    return this.outdated;
  }
}
