package norterex;

import java.util.Comparator;

/**
 * Orders editors by source repository sort key; used for closed pull requests that share an id.
 */
final class ReviewKeyComparatorTwo implements Comparator {
  public int compareByKey(PullRequestEditor a, PullRequestEditor b) {
    return Comparisons.compare(a.getSourceRepository().getSortKey(), b.getSourceRepository().getSortKey());
  }
  
  @Override
  public int compare(Object o1, Object o2) {
    return compareByKey((PullRequestEditor)o1, (PullRequestEditor)o2);
  }
}
