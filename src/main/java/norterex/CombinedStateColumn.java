/*
 * Builds one "State" table column out of an index column and a worktree column. formatState
 * decides whether to show the index text, the worktree text, the word "Staged", or two of these
 * joined, based on the item's index status, worktree state and change. compareStates sorts in
 * three steps: unmerged items are kept apart from all others, then items are ordered by worktree
 * value, then by index value. The Object-based overrides cast to ChangeItem and pass the call on
 * to these two methods.
 */
package norterex;

public final class CombinedStateColumn extends Column {
   private final Column indexColumn;
   private final Column worktreeColumn;

   public CombinedStateColumn(Column indexColumn, Column worktreeColumn) {
      super("State");
      this.indexColumn = indexColumn;
      this.worktreeColumn = worktreeColumn;
   }

   public String formatState(ChangeItem item) {
      if(item == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      IndexStatus indexStatus = item.indexStatus();
      // Unmerged and removed items show only the index text. ADDED items show the index text, and
      // STAGED items show "Staged". Either gets the worktree text appended only when neither the
      // worktree state nor the change is UNCHANGED. Any other status shows the worktree text
      // alone.
      if(indexStatus != IndexStatus.UNMERGED && indexStatus != IndexStatus.REMOVED) {
         ContentState worktreeState = item.worktreeState();
         Change change = item.change();
         if(indexStatus == IndexStatus.ADDED) {
            // If either value is UNCHANGED, only the index text is shown. For example, an ADDED
            // item with a modified worktree state but an UNCHANGED change still shows just the
            // index text.
            if(worktreeState != ContentState.UNCHANGED && change != Change.UNCHANGED) {
               return this.indexColumn.formatValue(item) + " " + this.worktreeColumn.formatValue(item);
            } else {
               return this.indexColumn.formatValue(item);
            }
         } else if(indexStatus == IndexStatus.STAGED) {
            if(worktreeState != ContentState.UNCHANGED && change != Change.UNCHANGED) {
               return "Staged " + this.worktreeColumn.formatValue(item);
            } else {
               return "Staged";
            }
         } else {
            return this.worktreeColumn.formatValue(item);
         }
      } else {
         return this.indexColumn.formatValue(item);
      }
   }

   public int compareStates(ChangeItem item1, ChangeItem item2, boolean ascending) {
      if(item1 == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      if(item2 == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
      IndexStatus status1 = item1.indexStatus();
      IndexStatus status2 = item2.indexStatus();
      // Unmerged entries are ordered apart from all others before the column values are compared.
      int result = Comparisons.compare(status1 == IndexStatus.UNMERGED, status2 == IndexStatus.UNMERGED);
      // The unmerged split on the line above is not given the ascending flag, so it stays the same
      // in both sort directions. Only the column comparisons below receive the flag.
      if(result == 0) {
         // The worktree value decides first, and the index value only breaks ties.
         result = this.worktreeColumn.compareValues(item1, item2, ascending);
         if(result == 0) {
            result = this.indexColumn.compareValues(item1, item2, ascending);
         }
      }

      return result;
   }

   @Override
   public String formatValue(Object value) {
      return this.formatState((ChangeItem)value);
   }

   @Override
   public int compareValues(Object value1, Object value2, boolean ascending) {
      return this.compareStates((ChangeItem)value1, (ChangeItem)value2, ascending);
   }
}
