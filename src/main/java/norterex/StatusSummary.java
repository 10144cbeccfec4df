/*
 * Collects the distinct index statuses, worktree states and changes it is given, ignoring nulls,
 * and answers membership questions about them. The hasIndexStatusIn, hasWorktreeStatusIn and
 * hasChangeIn methods return true when any value in the argument has been collected.
 * hasOnlyWorktreeStatusIn returns true only when every state in the argument has been collected.
 * toString prints the index and worktree values but not the changes.
 */
package norterex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class StatusSummary {
   private final Set indexStatuses = new HashSet();
   private final Set worktreeStatuses = new HashSet();
   private final Set changes = new HashSet();

   @Override
   public String toString() {
      // Produces text such as "index(A, B), wt(C)", with the values in HashSet iteration order.
      StringBuilder builder = new StringBuilder();
      builder.append("index(");
      this.appendAll(this.indexStatuses, builder);
      builder.append("), wt(");
      this.appendAll(this.worktreeStatuses, builder);
      builder.append(")");
      return builder.toString();
   }

   public void addIndexStatus(IndexStatus status) {
      if(status != null) {
         this.indexStatuses.add(status);
      }
   }

   public void addWorktreeStatus(ContentState state) {
      if(state != null) {
         this.worktreeStatuses.add(state);
      }

   }

   public void addChange(Change change) {
      if(change != null) {
         this.changes.add(change);
      }

   }

   /**
    * Stops at the first status that has been collected. An empty argument yields false.
    */
   public boolean hasIndexStatusIn(Set statuses) {
      Iterator iterator = statuses.iterator();

      IndexStatus status;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         status = (IndexStatus)iterator.next();
      } while(!this.indexStatuses.contains(status));

      return true;
   }

   public boolean hasWorktreeStatusIn(Set states) {
      Iterator iterator = states.iterator();

      ContentState state;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         state = (ContentState)iterator.next();
      } while(!this.worktreeStatuses.contains(state));

      return true;
   }

   /**
    * Returns false at the first state that has not been collected, and true for an empty argument.
    * For example, with REMOVED and MISSING collected, {REMOVED} gives true and {REMOVED, IGNORED}
    * gives false.
    */
   public boolean hasOnlyWorktreeStatusIn(Set states) {
      Iterator iterator = states.iterator();

      ContentState state;
      do {
         if(!iterator.hasNext()) {
            return true;
         }

         state = (ContentState)iterator.next();
      } while(this.worktreeStatuses.contains(state));

      return false;
   }

   public boolean hasChangeIn(Set changes) {
      Iterator iterator = changes.iterator();

      while(iterator.hasNext()) {
         Change change = (Change)iterator.next();
         if(this.changes.contains(change)) {
            return true;
         }
      }

      return false;
   }

   private void appendAll(Set values, StringBuilder builder) {
      boolean separatorNeeded = false;

      Object value;
      // The loop's update clause appends each value after the separator check in the body, so ", "
      // appears only between values.
      for (Iterator iterator = values.iterator(); iterator.hasNext(); builder.append(value)) {
         value = iterator.next();
         if (separatorNeeded) {
            builder.append(", ");
         }

         separatorNeeded = true;
      }

   }
}
