package norterex;

/**
 * How a file in the working tree differs from its index entry. Declared in sort order.
 */
public enum ContentState {
    CONFLICT("Conflict"),
    MODIFIED("Modified"),
    TYPE_CHANGED("Type Changed"),
    MISSING("Missing"),
    REMOVED("Removed"),
    UNTRACKED("Untracked"),
    IGNORED("Ignored"),
    UNCHANGED("Unchanged");

    private final String text;

    ContentState(String text) {
        this.text = text;
    }

    public static boolean isUntracked(ContentState state) {
        return state == UNTRACKED;
    }

    public static boolean isKnown(ContentState state) {
        return state != null;
    }

    @Override
    public String toString() {
        return text;
    }
}
