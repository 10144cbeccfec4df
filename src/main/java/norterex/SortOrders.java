package norterex;

import java.util.Comparator;

/**
 * Orders of stored entries.
 */
public final class SortOrders {
    /** By sub-path; entries without one come first. */
    public static final Comparator<PullRequestData> BY_PATH =
        Comparator.comparing(PullRequestData::getSubPath, Comparator.nullsFirst(PathOrder.BY_PATH));

    private SortOrders() {
    }
}
