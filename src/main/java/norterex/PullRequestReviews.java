/*
 * Groups pull requests into reviews. create indexes the raw pull request data by item id, maps
 * branch heads by branch, and collects editors under a (source branch, target) pair. For each
 * pair, the open editors are merged by buildReview into one review stored under that pair. The
 * closed editors yield one review per review id, kept apart as unkeyed reviews. getReview searches
 * only the keyed reviews, while findReview and getReviews can include the unkeyed ones.
 * resolveMergeCommits turns merge-commit heads into their merged-in commits, which buildReview
 * uses to decide whether a branch still integrates changes.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullRequestReviews {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.review.pullRequest");
  
  public static PullRequestReviews create(
      @NotNull Collection pullRequests,
      ReviewRepository repo,
      @Nullable Collection branchHeads,
      @NotNull RepoContext repoCxt) {
    // Indexed by the item's pull request id; buildReview later reads this map with the first
    // editor's review id and wraps each entry as an item again.
    MultiMap pullRequestsById = MultiMap.create();
    for (Iterator i = pullRequests.iterator(); i.hasNext(); ) {
      PullRequestData pullRequest = (PullRequestData)i.next();
      PullRequestItem item = PullRequestItem.create(pullRequest, null);
      if (item == null)
        continue;
      pullRequestsById.put(item.getPullRequestId(), pullRequest);
    }

    // Stays null when no branch heads are given; buildReview then reports every review as neither
    // integrating changes nor unknown.
    MultiMap headByBranch;
    if (branchHeads != null) {
      headByBranch = MultiMap.create();
      for (Iterator i = branchHeads.iterator(); i.hasNext(); ) {
        ReviewHeadInfo headInfo = (ReviewHeadInfo)i.next();
        BranchRef branch = headInfo.getRef();
        // A remote ref is rebuilt from its name alone before it becomes a key, so buildReview's
        // lookups by the anchor's branch can match it.
        if (branch.isRemote(false))
          branch = BranchRef.create(branch.getName());
        headByBranch.put(branch, headInfo.getCommit());
      }
    } else {
      headByBranch = null;
    }

    MultiMap editorsByBranch = MultiMap.create();
    for (Iterator j = pullRequests.iterator(); j.hasNext(); ) {
      PullRequestData pullRequestData = (PullRequestData)j.next();

      // Entries without an editor or without an anchor ref are skipped and take part in no review.
      PullRequestEditor editor = PullRequestEditor.fromPullRequest(pullRequestData);
      if (editor == null) {
        continue;
      }
      BranchRef branchRef = pullRequestData.getAnchor().getRef();
      if (branchRef == null) {
        continue;
      }

      // The key pairs the branch of the entry's anchor (the source branch the pull request is stored
      // on) with the editor's target, in the same order getReview builds it.
      editorsByBranch.put(new Pair(branchRef, editor.getTarget()), editor);
    }

    Map reviewsByKey = new HashMap();
    MultiMap unkeyedReviews = MultiMap.create();
    for (Iterator j = editorsByBranch.keySet().iterator(); j.hasNext(); ) {
      Pair pullRequestKey = (Pair)j.next();

      // Copied and sorted so the open and closed lists below keep source-repository key order.
      List editors = new ArrayList(editorsByBranch.get(pullRequestKey));
      Collections.sort(editors, new ReviewKeyComparator());

      List openPullRequests = new ArrayList();
      List closedPullRequests = new ArrayList();
      for (Iterator i = editors.iterator(); i.hasNext(); ) {
        PullRequestEditor editor = (PullRequestEditor)i.next();
        if (editor.isClosed()) {
          closedPullRequests.add(editor);
        } else {
          openPullRequests.add(editor);
        }
      }

      // All open editors of one pair become a single keyed review; a null result (no heads) leaves
      // the pair without one, and getReview then returns null for it.
      if (openPullRequests.size() > 0) {
        PullRequestDetails review = 
            buildReview((BranchRef)pullRequestKey.getFirst(), openPullRequests, repo, pullRequestsById, headByBranch, repoCxt);
        if (review != null) {
          reviewsByKey.put(pullRequestKey, review);
        }
      }

      // Closed editors are grouped by review id so each closed pull request gets its own review;
      // e.g. two closed ids under one pair give two unkeyed entries for that pair, neither
      // reachable through getReview.
      if (closedPullRequests.size() > 0) {
        MultiMap reviewsByPullRequestId = MultiMap.create();
        for (Iterator i = closedPullRequests.iterator(); i.hasNext(); ) {
          PullRequestEditor pullRequest = (PullRequestEditor)i.next();
          reviewsByPullRequestId.put(pullRequest.getPullRequest().getReviewId(), pullRequest);
        }

        for (Iterator i = reviewsByPullRequestId.keySet().iterator(); i.hasNext(); ) {
          PullRequestId pullRequestId = (PullRequestId)i.next();
          List list = Iterables.sorted(reviewsByPullRequestId.get(pullRequestId), new ReviewKeyComparator());
          
          PullRequestDetails review = 
              buildReview((BranchRef)pullRequestKey.getFirst(), list, repo, pullRequestsById, headByBranch, repoCxt);
          if (review != null) {
            unkeyedReviews.put(pullRequestKey, review);
          }
        }
      }
    }

    return new PullRequestReviews(reviewsByKey, unkeyedReviews);
  }
  
  /**
   * Returns, in input order, the second parent of each head that exists in the repository and has
   * exactly two parents; e.g. heads [A, B], where A has parents [P, Q] and B has one parent, give
   * [Q]. Heads that are missing or have another parent count are skipped, and a warning is logged
   * only when a pull request id is passed.
   */
  public static List resolveMergeCommits(
      @NotNull List heads,
      @NotNull RepoContext repoCxt,
      @Nullable PullRequestId pullRequestId) {
    List mergeCommits = new ArrayList();
    for (Iterator i = heads.iterator(); i.hasNext(); ) {
      CommitHash head = (CommitHash)i.next();
      
      if (!repoCxt.hasCommit(head)) {
        if (pullRequestId != null)
          LOG.warn("Could not find pull request head '" + head + "' for pull request '" + pullRequestId + "'");
        
        continue;
      }
      
      List parents = repoCxt.getCommit(head).getParents();
      if (parents.size() != 2) {
        if (pullRequestId != null)
          LOG.warn("Invalid pull request head " + head + " (expected a merge commit, but has " + parents.size() + " parents instead) for pull request '" + pullRequestId + "'");
        
        continue;
      }
      
      // the second parent of the merge commit is the merged-in commit
      mergeCommits.add(parents.get(1));
    }
    
    return mergeCommits;
  }
  
  /**
   * Reviews built from open editors, at most one per (source branch, target) pair.
   */
  private final Map reviewsByKey;
  /**
   * Reviews built from closed editors; a pair can hold several, one per review id.
   */
  private final MultiMap unkeyedReviews;
  
  private PullRequestReviews(
      @NotNull Map reviewsByKey,
      @NotNull MultiMap unkeyedReviews) {
    this.reviewsByKey = reviewsByKey;
    this.unkeyedReviews = unkeyedReviews;
  }
  
  @Nullable
  public PullRequestDetails getReview(
      @NotNull BranchRef branch,
      @NotNull BranchRef target) {
    // Built in the same (branch, target) order as in create, so swapping the arguments finds
    // nothing.
    Pair key = new Pair(branch, target);
    return (PullRequestDetails)reviewsByKey.get(key);
  }
  
  /**
   * Keyed reviews are searched before unkeyed ones, so when an id occurs in both, the keyed review
   * is returned.
   */
  @Nullable
  public PullRequestDetails findReview(
      @NotNull PullRequestId pullRequestId,
      boolean includeUnkeyed) {
    for (Iterator i = reviewsByKey.values().iterator(); i.hasNext(); ) {
      PullRequestDetails review = (PullRequestDetails)i.next();
      if (Comparisons.equal(pullRequestId, review.getPullRequestId()))
        return review;
    }
    
    if (includeUnkeyed) {
      for (Iterator i = unkeyedReviews.keySet().iterator(); i.hasNext(); ) {
        Pair pr = (Pair)i.next();
        for (Iterator j = unkeyedReviews.get(pr).iterator(); j.hasNext(); ) {
          PullRequestDetails review = (PullRequestDetails)j.next();
          if (Comparisons.equal(pullRequestId, review.getPullRequestId()))
            return review;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Without unkeyed reviews this is a read-only view of the keyed map's values; with them it is a
   * new list of the keyed reviews followed by every unkeyed review.
   */
  @NotNull
  public Collection getReviews(boolean includeUnkeyed) {
    if (!includeUnkeyed) {
      return Collections.unmodifiableCollection(reviewsByKey.values());
    }
    
    List reviews = new ArrayList();
    reviews.addAll(reviewsByKey.values());
    
    for (Iterator i = unkeyedReviews.keySet().iterator(); i.hasNext(); ) {
      Pair pr = (Pair)i.next();
      reviews.addAll(unkeyedReviews.get(pr));
    }

    return reviews;
  }
  
  /**
   * Merges a non-empty list of editors into one review; callers pass only non-empty lists, because
   * the first editor after sorting supplies the target, head commits, repositories, integration
   * commit and starting assignees. Each editor is checked to share that target. Returns null when
   * no editor has a head.
   */
  @Nullable
  private static PullRequestDetails buildReview(
      final BranchRef branch,
      final List editors,
      final ReviewRepository repository,
      final MultiMap pullRequestsById,
      @Nullable final MultiMap headsByBranch,
      RepoContext repoCxt) {
    
    final List sortedEditors = Iterables.sorted(editors, new ReviewKeyComparator());
    final Set headsOnBranch = (headsByBranch != null? headsByBranch.get(branch) :  null);

    final PullRequestEditor firstEditor = (PullRequestEditor)sortedEditors.get(0);
    final List pullRequests = new ArrayList();
    BranchRef target = firstEditor.getTarget();
    CommitHash targetHead = firstEditor.getTargetHead();
    CommitHash sourceHead = firstEditor.getSourceHead();
    ReviewRepository sourceRepository = firstEditor.getSourceRepository();
    ReviewRepository targetRepository = firstEditor.getTargetRepository();
    CommitHash integrationCommit = firstEditor.getIntegrationCommit();
    List assignees = new ArrayList();
    assignees.addAll(firstEditor.getAssignees());
    
    List heads = new ArrayList();
    List headsReachable = new ArrayList();
    
    boolean isClosed = false;
    boolean isOriginOfMergeCommit = true;
    boolean isOriginOfRebaseCommit = true;
    boolean isRepositoryInvolved = false;
    boolean isRepositoryAssignee = false;
    
    for (Iterator i = sortedEditors.iterator(); i.hasNext(); ) {
      PullRequestEditor editor = (PullRequestEditor)i.next();
      final PullRequestData pullRequest = editor.getPullRequest();
      pullRequests.add(pullRequest);
      // Each flag stays true only while every pull request so far has that commit.
      isOriginOfMergeCommit &= pullRequest.getMergeCommit() != null;
      isOriginOfRebaseCommit &= pullRequest.getRebaseCommit() != null;
      
      Checks.check(Comparisons.equal(target, editor.getTarget()));
      
      // Heads and reachable heads are merged without duplicates, in first-seen order.
      for (Iterator j = editor.getHeads().iterator(); j.hasNext(); ) {
        CommitHash head = (CommitHash)j.next();
        if (!heads.contains(head))
          heads.add(head);
      }
      
      for (Iterator j = editor.getHeadsReachable().iterator(); j.hasNext(); ) {
        CommitHash head = (CommitHash)j.next();
        if (!headsReachable.contains(head))
          headsReachable.add(head);
      }
      
      // Each of these becomes true if any editor qualifies; with a null repository both repository
      // flags stay false.
      isClosed |= editor.isClosed();
      isRepositoryInvolved |= 
          repository != null && Comparisons.equal(editor.getSourceRepository().getKey(), repository.getKey());
      isRepositoryAssignee |= 
          repository != null && editor.getAssignees().contains(repository.getKey());
      
      // merge assignees from all editors, skipping duplicates
      for (Iterator j = editor.getAssignees().iterator(); j.hasNext(); ) {
        String assignee = (String)j.next();
        if (!assignees.contains(assignee))
          assignees.add(assignee);
      }
    }
    
    // Items come from all stored data under the first editor's review id, each built with the
    // first editor's source head; Checks.notNull requires every such entry to yield an item.
    final PullRequestId pullRequestId = firstEditor.getPullRequest().getReviewId();
    Set items = new HashSet();
    for (Iterator i = pullRequestsById.get(pullRequestId).iterator(); i.hasNext(); ) {
      PullRequestData pullRequest = (PullRequestData)i.next();
      items.add(Checks.notNull(PullRequestItem.create(pullRequest, sourceHead)));
    }
    
    if (heads.isEmpty()) {
      LOG.warn("Pull request '" + pullRequestId + "' has no tip-head.");
      return null;
    }
    
    // True when some known head of the branch is not the merged-in commit of any merge among the
    // heads and reachable heads; e.g. branch heads {X, Y} give true when the merges yield only
    // [X], and false when they yield [X, Y].
    boolean isIntegratingChanges = 
        headsOnBranch != null && 
        !resolveMergeCommits(Iterables.concat(new List[] { heads, headsReachable }), repoCxt, pullRequestId).containsAll(headsOnBranch);
    // True when heads were supplied but none were recorded for this branch.
    boolean isUnknown = headsByBranch != null && !headsByBranch.containsKey(branch);
    
    // Sorted by PullRequestComparator so the items come out in a fixed order whatever the
    // HashSet's iteration order.
    List sortedItems = Iterables.toList(Iterables.sorted(items, PullRequestComparator.INSTANCE));

    return (new PullRequestDetails(
        branch, 
        target, 
        heads, 
        headsReachable,
        targetHead,
        sourceHead,
        pullRequests,
        sourceRepository, 
        targetRepository,
        isClosed, 
        integrationCommit,
        isRepositoryInvolved,
        isRepositoryAssignee,
        isIntegratingChanges, 
        isUnknown,
        isOriginOfMergeCommit,
        isOriginOfRebaseCommit,
        assignees, 
        sortedItems));
  }
}
