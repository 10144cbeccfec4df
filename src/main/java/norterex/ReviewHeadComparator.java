package norterex;

import java.util.Comparator;

/**
 * Orders editors by source repository sort key, so buildReview's first editor has the lowest key.
 */
final class ReviewHeadComparator implements Comparator {
  public int compareByHead(PullRequestEditor a, PullRequestEditor b) {
    return Comparisons.compare(a.getSourceRepository().getSortKey(), b.getSourceRepository().getSortKey());
  }
  
  @Override
  public int compare(Object o1, Object o2) {
    return compareByHead((PullRequestEditor)o1, (PullRequestEditor)o2);
  }
}
