/*
 * StatusMatcher that looks up an index key id, a details id and a change in three sets. It
 * requires all three to be found when matchAll is true, and any one of them otherwise. Null sets
 * become empty sets, and a null argument never counts as found.
 */
package norterex;

import java.util.Collections;
import java.util.Set;

public final class StatusFilter implements StatusMatcher {
   /**
    * With every set empty, no value is ever found, so this filter rejects every input in either
    * mode.
    */
   public static final StatusFilter MATCH_NOTHING = new StatusFilter(Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), true);
   private final Set indexIds;
   private final Set worktreeIds;
   private final Set changeFlags;
   private final boolean matchAll;

   public StatusFilter(Set indexIds, Set worktreeIds, Set changeFlags, boolean matchAll) {
      this.indexIds = indexIds != null?indexIds:Collections.emptySet();
      this.worktreeIds = worktreeIds != null?worktreeIds:Collections.emptySet();
      this.changeFlags = changeFlags != null?changeFlags:Collections.emptySet();
      this.matchAll = matchAll;
   }

   @Override
   public boolean matches(ChangeKey key, ChangeDetails details, Change change) {
      boolean indexHit = key != null && this.indexIds.contains(key.id());
      boolean worktreeHit = details != null && this.worktreeIds.contains(details.id());
      boolean changeHit = change != null && this.changeFlags.contains(change);
      return this.matchAll ?(indexHit && worktreeHit && changeHit):(indexHit || worktreeHit || changeHit);
   }
}
