/*
 * Table column titled "Index State" that shows and sorts items by index status. Items without a
 * status format as null and sort through a null-aware comparison. Unmerged items also show and
 * sort by their object id.
 */
package norterex;

public final class IndexStateColumn extends Column {
   public IndexStateColumn() {
      super("Index State");
   }

   public String format(ChangeItem item) {
      if(item == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      IndexStatus status = this.indexStatusOf(item);
      if(status == null) {
         return null;
      } else {
         BlobId objectId = item.objectId();
         // An unmerged item that has an object id shows the status text followed by the id in
         // parentheses. Every other case shows only the status text.
         return status == IndexStatus.UNMERGED && objectId != null?status.toString() + " (" + objectId.toString() + ")":status.toString();
      }
   }

   public int compareEntries(ChangeItem item1, ChangeItem item2, boolean ascending) {
      if(item1 == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      if(item2 == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
      IndexStatus status1 = this.indexStatusOf(item1);
      IndexStatus status2 = this.indexStatusOf(item2);
      if(status1 != null && status2 != null) {
         // Statuses compare by sort key. Ties between unmerged items are settled by object id:
         // first by whether an id is present, using the null-aware order negated, then by the ids'
         // own sort keys.
         int result = Comparisons.compare(status1.sortKey(), status2.sortKey());
         if(result == 0 && status1 == IndexStatus.UNMERGED) {
            BlobId objectId1 = item1.objectId();
            BlobId objectId2 = item2.objectId();
            result = -Comparisons.compareNullable(objectId1, objectId2);
            if(result == 0 && objectId1 != null && objectId2 != null) {
               result = Comparisons.compare(objectId1.sortKey(), objectId2.sortKey());
            }
         }

         // The sort direction is applied only on this branch. When either status is null, the
         // null-aware result is returned unchanged, so where nulls land does not flip with
         // ascending.
         return Comparisons.orient(result, ascending);
      } else {
         return Comparisons.compareNullable(status1, status2);
      }
   }

   /**
    * The only place where this column reads an item's index status, for both formatting and
    * sorting.
    */
   private IndexStatus indexStatusOf(ChangeItem item) {
      if(item == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      return item.indexStatus();
   }

   @Override
   public String formatValue(Object value) {
      return this.format((ChangeItem)value);
   }

   @Override
   public int compareValues(Object value1, Object value2, boolean ascending) {
      return this.compareEntries((ChangeItem)value1, (ChangeItem)value2, ascending);
   }
}
