package norterex;

import java.util.Comparator;

/**
 * Orders editors by their source repository's sort key, so buildReview's first editor has the
 * lowest key; closed pull requests that share an id are ordered the same way.
 */
final class ReviewKeyComparator implements Comparator {
  public int compareByKey(PullRequestEditor a, PullRequestEditor b) {
    return Comparisons.compare(a.getSourceRepository().getSortKey(), b.getSourceRepository().getSortKey());
  }
  
  @Override
  public int compare(Object o1, Object o2) {
    return compareByKey((PullRequestEditor)o1, (PullRequestEditor)o2);
  }
}
