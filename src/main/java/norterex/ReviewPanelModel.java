package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rows of a panel, the selected and the checked ones, and the listeners told of changes.
 */
public class ReviewPanelModel {
    private final List rows = new ArrayList();
    private final Set checked = new HashSet();
    private final List selection = new ArrayList();
    private final List listeners = new ArrayList();
    private final List selectionListeners = new ArrayList();

    public List getRows() {
        return new ArrayList(rows);
    }

    /**
     * Replaces the rows; checked and selected rows that are gone are dropped.
     */
    public void setRows(List rows) {
        this.rows.clear();
        this.rows.addAll(rows);
        checked.retainAll(rows);
        selection.retainAll(rows);
        for (Object listener : new ArrayList(listeners)) {
            ((PanelListener)listener).modelChanged();
        }
    }

    public void setChecked(Object row, boolean value) {
        if (value) {
            checked.add(row);
        } else {
            checked.remove(row);
        }
    }

    public boolean isChecked(Object row) {
        return checked.contains(row);
    }

    /**
     * The checked rows, in the order of the rows.
     */
    public List getCheckedRows() {
        List result = new ArrayList();
        for (Object row : rows) {
            if (checked.contains(row)) {
                result.add(row);
            }
        }
        return result;
    }

    public List getSelection() {
        return new ArrayList(selection);
    }

    public void setSelection(List rows) {
        selection.clear();
        selection.addAll(rows);
        for (Object listener : new ArrayList(selectionListeners)) {
            ((ChangeListener)listener).onChange(new ChangeEvent(this));
        }
    }

    public void addListener(PanelListener listener) {
        listeners.add(listener);
    }

    public void addSelectionListener(ChangeListener listener) {
        selectionListeners.add(listener);
    }
}
