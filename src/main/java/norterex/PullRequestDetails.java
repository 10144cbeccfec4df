package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Snapshot of one pull request. heads and headsReachable are copied on construction, but reviews,
 * comments and labels are kept as passed in, so later changes to those caller lists show through
 * the read-only getters.
 */
public class PullRequestDetails {
  private final BranchRef from;
  private final BranchRef to;
  private final CommitHash sourceHead;
  private final List labels;
  private final List heads;
  private final List headsReachable;
  private final CommitHash targetHead;
  private final List reviews;
  private final ReviewRepository targetRepository;
  private final List comments;
  private final ReviewRepository sourceRepository;
  private final boolean approved;
  private final CommitHash integrationCommit;
  private final boolean deleteSourceBranch;
  private final boolean squashable;
  private final boolean mergeable;
  private final boolean rebaseable;
  private final boolean fastForward;
  private final boolean wip;

  PullRequestDetails(
      @NotNull BranchRef from,
      @NotNull BranchRef to,
      @NotNull List heads,
      @NotNull List headsReachable,
      @NotNull CommitHash targetHead,
      @NotNull CommitHash sourceHead,
      @NotNull List reviews,
      @NotNull ReviewRepository targetRepo,
      ReviewRepository sourceRepo,
      boolean approved,
      CommitHash integrationCommit,
      boolean mergeable,
      boolean rebaseable,
      boolean fastForward,
      boolean wip,
      boolean squashable,
      boolean deleteSourceBranch,
      @NotNull List comments,
      @NotNull List labels) {
    this.from = from;
    this.to = to;
    this.approved = approved;
    this.integrationCommit = integrationCommit;
    this.labels = labels;
    // Copied so that later changes to the caller's list do not reach this object.
    this.heads = new ArrayList(heads);
    this.headsReachable = new ArrayList(headsReachable);
    this.targetHead = targetHead;
    this.sourceHead = sourceHead;
    // Kept by reference and never checked. getLatestReview, getPullRequestId and toString all read
    // index 0, so an empty list makes them throw IndexOutOfBoundsException.
    this.reviews = reviews;
    this.targetRepository = targetRepo;
    // The only reference field that may be null; getSourceRepository passes it through unchecked.
    this.sourceRepository = sourceRepo;
    this.mergeable = mergeable;
    this.rebaseable = rebaseable;
    this.fastForward = fastForward;
    this.wip = wip;
    this.deleteSourceBranch = deleteSourceBranch;
    this.squashable = squashable;
    this.comments = comments;
  }

  @Override
  public String toString() {
    PullRequestData pr = this.getLatestReview();
    // CR is turned into LF first, then every LF into a space, so the text always fits on one line.
    // Example: "a\r\nb" becomes "a  b", with two spaces.
    return "[" + pr.getId() + "]" + " " + from.getName() + "->" + to.getName() + ": " + pr.getProperties().getText().replace("\r", "\n").replace("\n", " ");
  }

  public boolean isMergeable() {
    return mergeable;
  }

  public boolean isRebaseable() {
    return rebaseable;
  }

  public boolean isSquashable() {
    return squashable;
  }

  public boolean isDeleteSourceBranch() {
    return deleteSourceBranch;
  }

  @NotNull
  public BranchRef getFrom() {
    BranchRef from = this.from;
    // The constructor does no null checks, so a null passed in for a @NotNull parameter only fails
    // here, when the getter is called.
    if(from == null) throw new IllegalStateException("@NotNull method must not return null");
    else return from;
  }

  @NotNull
  public BranchRef getTo() {
    BranchRef to = this.to;
    if(to == null) throw new IllegalStateException("@NotNull method must not return null");
    else return to;
  }

  @NotNull
  public List getHeads() {
    // A read-only view over the internal copy, not a second copy.
    List res = Collections.unmodifiableList(this.heads);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public List getHeadsReachable() {
    List res = Collections.unmodifiableList(this.headsReachable);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public CommitHash getTargetHead() {
    CommitHash targetHead = this.targetHead;
    if(targetHead == null) throw new IllegalStateException("@NotNull method must not return null");
    else return targetHead;
  }

  @NotNull
  public CommitHash getSourceHead() {
    CommitHash sourceHead = this.sourceHead;
    if(sourceHead == null) throw new IllegalStateException("@NotNull method must not return null");
    else return sourceHead;
  }

  @NotNull
  public PullRequestData getLatestReview() {
    // The first element counts as the latest review. Keeping the list in that order is up to
    // whoever builds it.
    PullRequestData res = (PullRequestData)this.reviews.get(0);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public List getReviews() {
    List res = Collections.unmodifiableList(this.reviews);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public PullRequestId getPullRequestId() {
    PullRequestId res = this.getLatestReview().getId();
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public ReviewRepository getTargetRepository() {
    ReviewRepository targetRepository = this.targetRepository;
    if(targetRepository == null) throw new IllegalStateException("@NotNull method must not return null");
    else return targetRepository;
  }

  /**
   * May return null, unlike getTargetRepository.
   */
  public ReviewRepository getSourceRepository() {
    return this.sourceRepository;
  }

  @NotNull
  public List getComments() {
    List res = Collections.unmodifiableList(this.comments);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public List getLabels() {
    List res = Collections.unmodifiableList(this.labels);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  public boolean isApproved() {
    return approved;
  }

  public boolean isFastForward() {
    return fastForward;
  }

  public boolean isWip() {
    return wip;
  }
}
