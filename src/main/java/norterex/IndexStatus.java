/*
 * Lists how an index entry differs from HEAD, each with display text and a sort key.
 */
package norterex;

/**
 * How a file's index entry differs from HEAD.
 */
public enum IndexStatus {
    UNMERGED("Unmerged", 0),
    STAGED("Staged", 1),
    ADDED("Added", 2),
    RENAMED("Renamed", 3),
    COPIED("Copied", 4),
    REMOVED("Removed", 5);

    private final String text;
    private final int sortKey;

    IndexStatus(String text, int sortKey) {
        this.text = text;
        this.sortKey = sortKey;
    }

    /**
     * Keys run 0 to 5 in declaration order, matching ordinal.
     */
    public int sortKey() {
        return sortKey;
    }

    @Override
    public String toString() {
        return text;
    }
}
