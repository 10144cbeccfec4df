package norterex;

/**
 * How a file changed in a commit against its first parent. Declared in sort order.
 */
public enum Change {
    CONFLICT("Conflict"),
    MODIFIED("Modified"),
    TYPE_CHANGED("Type Changed"),
    ADDED("Added"),
    RENAMED("Renamed"),
    COPIED("Copied"),
    REMOVED("Removed"),
    MISSING("Missing"),
    UNTRACKED("Untracked"),
    IGNORED("Ignored"),
    UNCHANGED("Unchanged");

    private final String text;

    Change(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
