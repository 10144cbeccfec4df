/*
 * Adds no behaviour of its own; the constructor passes the model, controls, display flags and
 * context to ReviewPanelBase.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class ReviewPanel extends ReviewPanelBase implements PanelListener {
  public ReviewPanel(@NotNull ReviewPanelModel model, @NotNull List controls, boolean showCheckboxes, boolean showType, boolean growColumn, PanelContext cxt) {
    super(model, controls, showCheckboxes, showType, growColumn, cxt);
  }
}
