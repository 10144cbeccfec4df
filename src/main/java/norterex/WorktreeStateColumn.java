/*
 * Table column that shows and sorts ChangeItem rows by their change, falling back to their
 * worktree state. Both methods try the change first, so the text shown and the sort order follow
 * the same field.
 */
package norterex;

/**
 * The change's text when the row has one, else the worktree state's.
 */
public final class WorktreeStateColumn extends Column {
    public WorktreeStateColumn() {
        super("Worktree State");
    }

    @Override
    public String formatValue(Object value) {
        ChangeItem item = (ChangeItem) value;
        Object state = item.change() != null ? item.change() : item.worktreeState();
        return state != null ? state.toString() : null;
    }

    @Override
    public int compareValues(Object value1, Object value2, boolean ascending) {
        ChangeItem item1 = (ChangeItem) value1;
        ChangeItem item2 = (ChangeItem) value2;
        // The changes are compared first. When compareNullable gives 0 and the first row has a
        // change, the full compare decides. Otherwise the worktree states go through the same two
        // steps.
        int result = Comparisons.compareNullable(item1.change(), item2.change());
        if (result == 0 && item1.change() != null) {
            result = Comparisons.compare(item1.change(), item2.change());
        } else if (result == 0) {
            result = Comparisons.compareNullable(item1.worktreeState(), item2.worktreeState());
            if (result == 0 && item1.worktreeState() != null) {
                result = Comparisons.compare(item1.worktreeState(), item2.worktreeState());
            }
        }
        // The direction is applied once at the end, so every comparison above is in ascending
        // sense.
        return Comparisons.orient(result, ascending);
    }
}
