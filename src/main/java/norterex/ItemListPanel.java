package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * A single-selection list of items, each shown by its label, inside a titled group when a text is
 * given. Listeners are told when the user selects another item.
 */
public abstract class ItemListPanel {
    private final Control control;
    private final org.eclipse.swt.widgets.List list;
    private final List items = new ArrayList();

    protected ItemListPanel(String text, Composite parent) {
        Composite holder = parent;
        if (text != null) {
            Group group = new Group(parent, SWT.NONE);
            group.setText(text);
            group.setLayout(new FillLayout());
            holder = group;
        }
        list = new org.eclipse.swt.widgets.List(holder, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
        control = text != null ? holder : list;
    }

    protected abstract String labelFor(Object item);

    /**
     * Shows the items and selects the first one.
     */
    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        list.removeAll();
        for (Object item : items) {
            list.add(labelFor(item));
        }
        if (!items.isEmpty()) {
            list.select(0);
        }
    }

    public Object getSelection() {
        int index = list.getSelectionIndex();
        return index >= 0 ? items.get(index) : null;
    }

    public void addListener(ChangeListener listener) {
        list.addListener(SWT.Selection, e -> listener.onChange(new ChangeEvent(this)));
    }

    public Control getControl() {
        return control;
    }
}
