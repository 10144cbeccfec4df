/*
 * Reads and writes the short form of a pull request: a source head and a review verdict, on top of
 * the repository and other fields handled by PullRequestBase. create builds one from values.
 * fromPullRequest reads one from a record's property bag and returns null when the anchor has no
 * review id or the base validity check fails. fromPullRequestInSet also keeps it only for listed
 * review ids. toMap writes source-head and kind back, as null values when they are unset.
 */
package norterex;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PullRequestSummary extends PullRequestBase {
  private CommitHash sourceHead;
  private ReviewVerdict kind;

  public static PullRequestSummary create(@NotNull ReviewRepository repository, @NotNull CommitHash sourceHead, ReviewVerdict kind) {
    if(repository == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else if(sourceHead == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
    else {
      // No bag is given, so readFields is skipped and the fields come from the arguments.
      PullRequestSummary res = new PullRequestSummary(null);
      res.setRepository(repository);
      res.sourceHead = sourceHead;
      res.kind = kind;
      return res;
    }
  }

  public static PullRequestSummary fromPullRequestInSet(@NotNull PullRequestData pullRequest, @NotNull Set reviewIds) {
    if(pullRequest == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else if(reviewIds == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
    else {
      PullRequestSummary entry = fromPullRequest(pullRequest);
      // Kept only if the anchor's review id is in reviewIds.
      return entry != null && reviewIds.contains(pullRequest.getAnchor().getReviewId())?entry:null;
    }
  }

  public static PullRequestSummary fromPullRequest(@NotNull PullRequestData pullRequest) {
    if(pullRequest == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else if(pullRequest.getAnchor().getReviewId() == null) {
      return null;
    } else {
      PropertyBag bag = pullRequest.getContents();
      PullRequestSummary res = new PullRequestSummary(bag);
      // Only the base class check decides validity. A missing or invalid source head or kind still
      // yields a summary, with that field null.
      if(!res.isValid()) {
        LOG.debug("Illegal pull request: " + pullRequest.getReviewId());
        res = null;
      }

      return res;
    }
  }

  private PullRequestSummary(PropertyBag bag) {
    super(bag);
    if(bag != null) {
      this.readFields(bag);
    }

  }

  @Override
  public Map toMap() {
    Map res = super.toMap();
    res.put("source-head", this.sourceHead != null?this.sourceHead.getHash():null);
    res.put("kind", this.kind != null?this.kind.getName():null);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  public CommitHash getSourceHead() {
    return this.sourceHead;
  }

  public ReviewVerdict getKind() {
    return this.kind;
  }

  private void readFields(@NotNull PropertyBag bag) {
    if(bag == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      String value = bag.getProperty("source-head");
      // An invalid hash becomes null instead of failing.
      this.sourceHead = value != null && CommitHashes.isValid(value)?CommitHashes.parse(value):null;
      value = bag.getProperty("kind");
      // Looked up by the verdict's name, so "approved" resolves to ReviewVerdict.approved, the
      // constant created with that name.
      this.kind = value != null?(ReviewVerdict)NamedEnum.fromName(value, ReviewVerdict.class):null;
    }
  }
}
