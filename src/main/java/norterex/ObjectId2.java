package norterex;

import org.eclipse.jgit.lib.IndexDiff.StageState;

/**
 * Which sides of a merge hold an unmerged index entry, as JGit reports it.
 */
public enum ObjectId2 {
    BOTH_MODIFIED("both modified"),
    BOTH_ADDED("both added"),
    ADDED_BY_US("added by us"),
    ADDED_BY_THEM("added by them"),
    DELETED_BY_US("deleted by us"),
    DELETED_BY_THEM("deleted by them"),
    BOTH_DELETED("both deleted");

    private final String text;

    ObjectId2(String text) {
        this.text = text;
    }

    public static ObjectId2 of(StageState state) {
        return state != null ? valueOf(state.name()) : null;
    }

    public int sortKey() {
        return ordinal();
    }

    @Override
    public String toString() {
        return text;
    }
}
