/*
 * Links a record to a pull request by id, kept under the "pull-request" property. Instances are
 * built from an id with of, or by reading that property from a record whose anchor has a comment
 * ref. toMap writes the id back under the same key.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullRequestLink {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.review.comment");
  private PullRequestId pullRequestId;

  public static PullRequestLink of(@NotNull PullRequestId id) {
    if(id == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      // A null bag skips readFields, so the id is set right after construction.
      PullRequestLink res = new PullRequestLink(null);
      res.pullRequestId = id;
      return res;
    }
  }

  /**
   * Returns null when the anchor is no plain commit anchor or the "pull-request" property is missing.
   * Instances from here or from "of" therefore always carry an id, which toMap relies on.
   */
  public static PullRequestLink fromPullRequest(@NotNull PullRequestData data) {
    if(data == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else if(data.getAnchor().getCommentRef() == null) {
      return null;
    } else {
      PropertyBag props = data.getContents();
      PullRequestLink res = new PullRequestLink(props);
      if(res.pullRequestId == null) {
        res = null;
      }

      return res;
    }
  }

  private PullRequestLink(PropertyBag props) {
    if(props != null) {
      this.readFields(props);
    }

  }

  public Map toMap() {
    HashMap res = new HashMap();
    // The result holds exactly one key, the id in its string form.
    res.put("pull-request", this.pullRequestId.asString());
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public PullRequestId getPullRequestId() {
    PullRequestId pullRequestId = this.pullRequestId;
    if(pullRequestId == null) throw new IllegalStateException("@NotNull method must not return null");
    else return pullRequestId;
  }

  private void readFields(@NotNull PropertyBag props) {
    if(props == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      String prId = props.getProperty("pull-request");
      // Any non-null value is handed to PullRequestId.parse. If parse returns null,
      // fromPullRequest returns null as well.
      this.pullRequestId = prId != null?PullRequestId.parse(prId):null;
    }
  }
}
