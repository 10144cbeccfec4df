/*
 * Builds and edits a pull request record and turns it into a flat map of string properties. An
 * editor comes from create, which sets its fields from the arguments, or from fromPullRequest,
 * which reads them from the record's property bag through readFields and rejects records lacking a
 * valid target, a head, a target head or a source head. Setters then change heads, reachable
 * heads, assignees, source head, closed state and integration commit. toMap writes the fields back
 * under the same keys that readFields reads, with hash lists joined by commas.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PullRequestEditor extends PullRequestBase {
  private final List assignees;
  private final List heads;
  private final List headsReachable;
  /**
   * Null for editors made by create; otherwise the record the editor was read from.
   */
  private final PullRequestData pullRequest;
  /**
   * Set by create or readFields. readFields leaves these null when a property is absent or
   * invalid, and only fromPullRequest checks for that.
   */
  private BranchRef target;
  private CommitHash targetHead;
  private CommitHash sourceHead;
  private boolean closed;
  private CommitHash integrationCommit;

  /**
   * The new editor starts with one head, no reachable heads, no assignees, not closed and with no
   * integration commit. The null argument passed to the constructor skips readFields.
   */
  public static PullRequestEditor create(@NotNull BranchRef target, @NotNull CommitHash head, @NotNull CommitHash targetHead, @NotNull CommitHash sourceHead, @NotNull ReviewRepository repository) {
    PullRequestEditor res = new PullRequestEditor(null);
    res.setRepository(repository);
    res.target = target;
    res.heads.add(head);
    res.targetHead = targetHead;
    res.sourceHead = sourceHead;
    return res;
  }

  /**
   * Returns null when the anchor has no ref, or when the stored properties do not
   * yield a valid target, at least one head, a target head and a source head.
   */
  public static PullRequestEditor fromPullRequest(@NotNull PullRequestData pullRequest) {
    // Rejected without the debug log that the invalid-field case below writes.
    if(pullRequest.getAnchor().getRef() == null) {
      return null;
    } else {
      PullRequestEditor res = new PullRequestEditor(pullRequest);
      // isValid comes from the base class. The other checks cover exactly the fields that toMap
      // dereferences and the @NotNull getters return, so an editor that passes has none of them
      // null.
      if(!res.isValid() || res.target == null || res.heads.isEmpty() || res.targetHead == null || res.sourceHead == null) {
        LOG.debug("Illegal pull request: " + pullRequest.getReviewId());
        res = null;
      }

      return res;
    }
  }

  @NotNull
  public static PullRequestEditor requireFromPullRequest(@NotNull PullRequestData pullRequest) {
    // For callers that expect a usable pull request. What happens on null is left to
    // Checks.notNull.
    PullRequestEditor res = Checks.notNull(fromPullRequest(pullRequest));
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  private PullRequestEditor(PullRequestData pullRequest) {
    // The base class is given the same property bag, or null for a fresh editor.
    super(pullRequest != null?pullRequest.getContents():null);
    this.assignees = new ArrayList();
    this.heads = new ArrayList();
    this.headsReachable = new ArrayList();
    this.pullRequest = pullRequest;
    PropertyBag bag = pullRequest != null?pullRequest.getContents():null;
    if(bag != null) {
      // This runs after the three lists are created above, because readFields appends into heads,
      // headsReachable and assignees.
      this.readFields(bag);
    }

  }

  @Override
  public Map toMap() {
    // Starts from the base class's map and adds this class's keys to it.
    Map res = super.toMap();
    res.put("target", this.target.getName());
    ArrayList headCodes = new ArrayList();

    CommitHash head;
    // The loop body only fetches the next head, and the update clause appends its hash, so each
    // head adds one string, in list order.
    for(Iterator headIterator = this.heads.iterator(); headIterator.hasNext(); headCodes.add(head.getHash())) {
      head = (CommitHash)headIterator.next();
    }

    ArrayList reachableCodes = new ArrayList();

    CommitHash reachableHead;
    for(Iterator reachableIterator = this.headsReachable.iterator(); reachableIterator.hasNext(); reachableCodes.add(reachableHead.getHash())) {
      reachableHead = (CommitHash)reachableIterator.next();
    }

    // joinWords returns null for an empty list, so these keys then receive a null value.
    res.put("heads", joinWords(headCodes));
    res.put("heads-reachable", joinWords(reachableCodes));
    res.put("target-head", this.targetHead.getHash());
    res.put("source-head", this.sourceHead.getHash());
    res.put("assignees", joinWords(this.assignees));
    // closed is written only when true; readFields treats a missing value, or any value other than
    // "true", as false.
    if(this.closed) {
      res.put("closed", "true");
    }

    if(this.integrationCommit != null) {
      res.put("integration-commit", this.integrationCommit.getHash());
    }

    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  @NotNull
  public BranchRef getTarget() {
    BranchRef target = this.target;
    if(target == null) throw new IllegalStateException("@NotNull method must not return null");
    else return target;
  }

  @NotNull
  public List getHeads() {
    List res = Collections.unmodifiableList(this.heads);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  public List getHeadsReachable() {
    return Collections.unmodifiableList(this.headsReachable);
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

  public void setSourceHead(@NotNull CommitHash hash) {
    if(hash == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      this.sourceHead = hash;
    }
  }

  @NotNull
  public List getAssignees() {
    List res = Collections.unmodifiableList(this.assignees);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  public void addAssignees(@NotNull List newly) {
    if(newly == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      // Delegates to Iterables.addAllAbsent on the internal list; unlike setHeads, existing
      // entries stay.
      Iterables.addAllAbsent(this.assignees, newly);
    }
  }

  public void setHeads(@NotNull Collection heads) {
    if(heads == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      // Replaces rather than merges: the old heads are cleared first. An empty collection leaves
      // no heads, which toMap then writes as a null value.
      this.heads.clear();
      this.heads.addAll(heads);
    }
  }

  public void setHeadsReachable(@NotNull Collection reachable) {
    if(reachable == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      this.headsReachable.clear();
      this.headsReachable.addAll(reachable);
    }
  }

  public boolean isClosed() {
    return this.closed;
  }

  public void setClosed(boolean closed) {
    this.closed = closed;
  }

  public CommitHash getIntegrationCommit() {
    return this.integrationCommit;
  }

  public void setIntegrationCommit(CommitHash id) {
    this.integrationCommit = id;
  }

  @NotNull
  public PullRequestData getPullRequest() {
    // For editors made by create this field is null, so the result depends on Checks.notNull.
    PullRequestData res = Checks.notNull(this.pullRequest);
    if(res == null) throw new IllegalStateException("@NotNull method must not return null");
    else return res;
  }

  private void readFields(@NotNull PropertyBag bag) {
    if(bag == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      String targetValue = bag.getProperty("target");
      // An absent or invalid target becomes null rather than throwing; fromPullRequest then
      // rejects the editor.
      this.target = targetValue != null && BranchRef.isValid(targetValue)?BranchRef.parse(targetValue):null;
      // A missing property yields an empty list, so the loop does nothing. Invalid tokens are
      // dropped one by one, so a value with one valid and one invalid token yields a single head.
      // Duplicates are kept.
      Iterator headValues = splitWords(bag.getProperty("heads")).iterator();

      while(headValues.hasNext()) {
        String headValue = (String)headValues.next();
        CommitHash head = headValue != null && CommitHashes.isValid(headValue)?CommitHashes.parse(headValue):null;
        if(head != null) {
          this.heads.add(head);
        }
      }

      headValues = splitWords(bag.getProperty("heads-reachable")).iterator();

      while(headValues.hasNext()) {
        String headValue = (String)headValues.next();
        CommitHash head = headValue != null && CommitHashes.isValid(headValue)?CommitHashes.parse(headValue):null;
        if(head != null) {
          this.headsReachable.add(head);
        }
      }

      String targetHeadValue = bag.getProperty("target-head");
      this.targetHead = targetHeadValue != null && CommitHashes.isValid(targetHeadValue)?CommitHashes.parse(targetHeadValue):null;
      String sourceHeadValue = bag.getProperty("source-head");
      this.sourceHead = sourceHeadValue != null && CommitHashes.isValid(sourceHeadValue)?CommitHashes.parse(sourceHeadValue):null;
      this.assignees.clear();
      this.assignees.addAll(splitWords(bag.getProperty("assignees")));
      // Only the exact string "true" sets closed; "TRUE" or "yes" read as false.
      this.closed = "true".equals(bag.getProperty("closed"));
      String integrationValue = bag.getProperty("integration-commit");
      this.integrationCommit = integrationValue != null && CommitHashes.isValid(integrationValue)?CommitHashes.parse(integrationValue):null;
    }
  }

  // Splits a property value at spaces, semicolons and commas.
  @NotNull
  private static List splitWords(String property) {
    if(property == null) {
      List res = Collections.emptyList();
      if(res == null) throw new IllegalStateException("@NotNull method must not return null");
      else return res;
    } else {
      // The delimiter string holds three characters: space, semicolon and comma. The tokens are
      // copied into a new ArrayList.
      List res = new ArrayList(Strings.tokenize(property, " ;,", false));
      if(res == null) throw new IllegalStateException("@NotNull method must not return null");
      else return res;
    }
  }

  // Joins the items with commas; returns null when there is nothing to join.
  private static String joinWords(@NotNull List items) {
    if(items == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
    else {
      StringBuilder res = new StringBuilder();
      Iterator iterator = items.iterator();

      // The comma is added only while another item follows, so ["a","b","c"] gives "a,b,c" with no
      // trailing comma. A list holding just one empty string also gives length 0 and so null.
      while(iterator.hasNext()) {
        String item = (String)iterator.next();
        res.append(item);
        if(iterator.hasNext()) {
          res.append(",");
        }
      }

      return res.length() > 0?res.toString():null;
    }
  }
}
