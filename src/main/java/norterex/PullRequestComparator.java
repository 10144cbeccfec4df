/*
 * Orders pull request items by the name of their repository, through one shared stateless instance
 * that casts both arguments to PullRequestItem.
 */
package norterex;

import java.util.Comparator;

class PullRequestComparator implements Comparator {
  public static final Comparator INSTANCE = new PullRequestComparator();

  private PullRequestComparator() {
  }

  public int compareByRepository(PullRequestItem a, PullRequestItem b) {
    return Comparisons.compare(a.getRepository().getName(), b.getRepository().getName());
  }

  @Override
  public int compare(Object first, Object second) {
    return this.compareByRepository((PullRequestItem)first, (PullRequestItem)second);
  }
}
