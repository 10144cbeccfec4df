/*
 * Chooses a status icon for a change item and renders it as an image. Items that have a change
 * value get a HostingIcons entry from iconForChange. All others get a GitIcons entry from
 * iconForWorktree, based on the worktree state. Both methods check in a similar order: unmerged
 * index status, then untracked items refined by index status, then an index removal, then the
 * specific state or change. Unchanged items come last and are refined by an index copy, add or
 * rename. The base class receives a StatusTextProvider for the item's text.
 */
package norterex;

public final class StatusIconRenderer extends RendererBase {
   public static IconRef iconFor(IndexStatus indexStatus, ContentState worktreeState, Change change) {
      // Only a null change selects the worktree-based icons. Any non-null change, even UNCHANGED,
      // selects the hosting icons.
      return change != null?iconForChange(indexStatus, change):iconForWorktree(indexStatus, worktreeState);
   }

   private static IconRef iconForWorktree(IndexStatus indexStatus, ContentState worktreeState) {
      if(indexStatus == IndexStatus.UNMERGED) {
         return GitIcons.UNMERGED;
      } else if(ContentState.isUntracked(worktreeState)) {
         if(indexStatus == IndexStatus.STAGED) {
            return GitIcons.UNTRACKED_STAGED;
         } else {
            // Example: an untracked file whose index status is ADDED gets UNTRACKED_ADDED. With
            // RENAMED, it gets INDEX_RENAMED instead of an untracked icon.
            return indexStatus == IndexStatus.ADDED?GitIcons.UNTRACKED_ADDED:(indexStatus == IndexStatus.RENAMED?GitIcons.INDEX_RENAMED:GitIcons.UNTRACKED);
         }
      } else if(indexStatus == IndexStatus.REMOVED) {
         return GitIcons.INDEX_REMOVED;
      } else if(worktreeState == ContentState.REMOVED) {
         return GitIcons.REMOVED;
      } else if(worktreeState == ContentState.MISSING) {
         return GitIcons.MISSING;
      } else if(worktreeState == ContentState.IGNORED) {
         return GitIcons.IGNORED;
      } else if(worktreeState == ContentState.CONFLICT) {
         return GitIcons.CONFLICT;
      } else if(worktreeState != ContentState.MODIFIED && worktreeState != ContentState.TYPE_CHANGED) {
         // Every state that reaches this point must be a known one. The icon then depends only on
         // whether the index copied, added or renamed the file.
         Checks.check(ContentState.isKnown(worktreeState));
         return indexStatus == IndexStatus.COPIED?GitIcons.INDEX_COPIED:(indexStatus == IndexStatus.ADDED?GitIcons.INDEX_ADDED:(indexStatus == IndexStatus.RENAMED?GitIcons.INDEX_RENAMED:GitIcons.UNCHANGED));
      } else {
         return GitIcons.MODIFIED;
      }
   }

   private static IconRef iconForChange(IndexStatus indexStatus, Change change) {
      if(indexStatus == IndexStatus.UNMERGED) {
         // An unmerged status takes priority over every change, including UNTRACKED and ADDED.
         return HostingIcons.UNMERGED;
      } else if(change == Change.UNTRACKED) {
         if(indexStatus == IndexStatus.STAGED) {
            return HostingIcons.UNTRACKED_STAGED;
         } else {
            return indexStatus == IndexStatus.ADDED?HostingIcons.UNTRACKED_ADDED:(indexStatus == IndexStatus.RENAMED?HostingIcons.INDEX_RENAMED:HostingIcons.UNTRACKED);
         }
      } else if(indexStatus == IndexStatus.REMOVED) {
         return HostingIcons.INDEX_REMOVED;
      } else if(change == Change.ADDED) {
         return HostingIcons.ADDED;
      } else if(change == Change.MISSING) {
         return HostingIcons.MISSING;
      } else if(change == Change.CONFLICT) {
         return HostingIcons.CONFLICT;
      } else if(change != Change.MODIFIED && change != Change.TYPE_CHANGED) {
         if(change == Change.IGNORED) {
            return HostingIcons.IGNORED;
         } else if(change == Change.REMOVED) {
            return HostingIcons.REMOVED;
         } else if(change == Change.RENAMED) {
            return HostingIcons.RENAMED;
         } else if(change == Change.COPIED) {
            return HostingIcons.COPIED;
         } else {
            // Every change not handled above must be UNCHANGED, so the icon reflects only an index
            // copy, add or rename.
            Checks.check(change == Change.UNCHANGED);
            return indexStatus == IndexStatus.COPIED?HostingIcons.INDEX_COPIED:(indexStatus == IndexStatus.ADDED?HostingIcons.INDEX_ADDED:(indexStatus == IndexStatus.RENAMED?HostingIcons.INDEX_RENAMED:HostingIcons.UNCHANGED));
         }
      } else {
         return HostingIcons.MODIFIED;
      }
   }

   public StatusIconRenderer() {
      super(new StatusTextProvider());
   }

   @Override
   public com.syntevo.common.gui.IconImage render(Object value) {
      return this.renderEntry((ChangeItem)value);
   }

   public com.syntevo.common.gui.IconImage renderEntry(ChangeItem item) {
      if(item == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      // Uses the item's index status, worktree state and change, then converts the chosen icon to
      // an image.
      return iconFor(item.indexStatus(), item.worktreeState(), item.change()).toImage();
   }
}
