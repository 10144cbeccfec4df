/*
 * Holds a read-only snapshot of one pull request: its source and target branches, head commits,
 * review entries, repositories, assignees, related items and a set of status flags. Every value
 * arrives through the package-private constructor. Getters return unmodifiable views of the lists
 * and throw IllegalStateException if a @NotNull reference field holds null. The first element of
 * the reviews list is treated as the latest review, and toString, getLatestReview and
 * getPullRequestId all read it, so the list must not be empty.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Snapshot of one pull request. heads and headsReachable are copied on construction, but reviews,
 * assignees and items are kept as passed in, so later changes to those caller lists show through
 * the read-only getters.
 */
public class PullRequestDetails {
  private final BranchRef from;
  private final BranchRef to;
  private final CommitHash sourceHead;
  private final List items;
  private final List heads;
  private final List headsReachable;
  private final CommitHash targetHead;
  private final List reviews;
  private final ReviewRepository sourceRepository;
  private final List assignees;
  private final ReviewRepository targetRepository;
  private final boolean closed;
  private final CommitHash integrationCommit;
  private final boolean originOfRebaseCommit;
  private final boolean originOfMergeCommit;
  private final boolean repositoryInvolved;
  private final boolean repositoryAssignee;
  private final boolean integratingChanges;
  private final boolean unknown;

  PullRequestDetails(
      @NotNull BranchRef from,
      @NotNull BranchRef to,
      @NotNull List heads,
      @NotNull List headsReachable,
      @NotNull CommitHash targetHead,
      @NotNull CommitHash sourceHead,
      @NotNull List reviews,
      @NotNull ReviewRepository sourceRepo,
      ReviewRepository targetRepo,
      boolean closed,
      CommitHash integrationCommit,
      boolean repositoryInvolved,
      boolean repositoryAssignee,
      boolean integratingChanges,
      boolean unknown,
      boolean originOfMergeCommit,
      boolean originOfRebaseCommit,
      @NotNull List assignees,
      @NotNull List items) {
    this.from = from;
    this.to = to;
    this.closed = closed;
    this.integrationCommit = integrationCommit;
    this.items = items;
    this.heads = new ArrayList(heads);
    this.headsReachable = new ArrayList(headsReachable);
    this.targetHead = targetHead;
    this.sourceHead = sourceHead;
    this.reviews = reviews;
    this.sourceRepository = sourceRepo;
    // The only reference field that may be null; getTargetRepository passes it through unchecked.
    this.targetRepository = targetRepo;
    this.repositoryInvolved = repositoryInvolved;
    this.repositoryAssignee = repositoryAssignee;
    this.integratingChanges = integratingChanges;
    this.unknown = unknown;
    this.originOfRebaseCommit = originOfRebaseCommit;
    this.originOfMergeCommit = originOfMergeCommit;
    this.assignees = assignees;
  }

  @Override
  public String toString() {
    // Yields "[id] from->to: summary" with the summary on one line. Carriage returns become
    // newlines first, then every newline becomes a space, so a summary "a\r\nb" becomes "a  b"
    // with two spaces.
    PullRequestData pr = this.getLatestReview();
    return "[" + pr.getReviewId() + "]" + " " + from.getName() + "->" + to.getName() + ": " + pr.getContents().getSummary().replace("\r", "\n").replace("\n", " ");
  }

  public boolean isRepositoryInvolved() {
    return repositoryInvolved;
  }

  public boolean isRepositoryAssignee() {
    return repositoryAssignee;
  }

  public boolean isOriginOfMergeCommit() {
    return originOfMergeCommit;
  }

  public boolean isOriginOfRebaseCommit() {
    return originOfRebaseCommit;
  }

  @NotNull
  public BranchRef getFrom() {
    BranchRef from = this.from;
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
    // The view wraps the private copy, so callers can read the heads but cannot add to or remove
    // from them.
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
    // Index 0 counts as the latest review. An empty reviews list makes List.get throw
    // IndexOutOfBoundsException before the null check runs, and a null first element triggers
    // IllegalStateException.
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
    // Read through getLatestReview, so it fails the same way when the reviews list is empty or
    // starts with null.
    PullRequestId res = this.getLatestReview().getReviewId();
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public ReviewRepository getSourceRepository() {
    ReviewRepository sourceRepository = this.sourceRepository;
    if(sourceRepository == null) throw new IllegalStateException("@NotNull method must not return null");
    else return sourceRepository;
  }

  /**
   * May return null, unlike getSourceRepository.
   */
  public ReviewRepository getTargetRepository() {
    return this.targetRepository;
  }

  @NotNull
  public List getAssignees() {
    List res = Collections.unmodifiableList(this.assignees);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public List getItems() {
    List res = Collections.unmodifiableList(this.items);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  public boolean isClosed() {
    return closed;
  }

  public boolean isIntegratingChanges() {
    return integratingChanges;
  }

  public boolean isUnknown() {
    return unknown;
  }
}
