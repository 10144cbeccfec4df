/*
 * Builds an SWT table over a ReviewPanelModel and keeps it in step. The constructor creates the
 * columns and listeners, registers itself as the model's PanelListener and fills the table once.
 * Each modelChanged call rebuilds every item from the model's rows, in the order of the chosen
 * sort column, and restores the check marks and selection from the model. Clicks and check toggles
 * are written back to the model, so the model, not the table, holds the selection and checked
 * state.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

/**
 * A table of the model's rows: an optional first column with the renderer's icon and text, then a
 * column per Column; a click on a column's header sorts by it, a second click reverses. Rows of a
 * table without columns show their toString().
 */
public class ReviewPanelBase implements PanelListener {
    private final ReviewPanelModel model;
    /**
     * A raw list of Column objects, cast at each use. It is copied so that later changes to the
     * caller's list add no columns.
     */
    private final List columns;
    private final boolean showType;
    private final boolean growColumn;
    private final RendererBase renderer;
    private final Table table;
    /**
     * Stays null until a header is clicked; until then rows keep the model's order.
     */
    private Column sortColumn;
    private boolean ascending = true;

    public ReviewPanelBase(@NotNull ReviewPanelModel model, @NotNull List columns, boolean showCheckboxes, boolean showType, boolean growColumn, PanelContext context) {
        this.model = model;
        this.columns = new ArrayList(columns);
        this.showType = showType;
        this.growColumn = growColumn;
        this.renderer = context.getRenderer();
        table = new Table(context.getParent(), SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | (showCheckboxes ? SWT.CHECK : 0));
        // Headers show only when there is a column to head. A table with no columns shows one text
        // per row instead.
        table.setHeaderVisible(showType || !columns.isEmpty());
        if (showType) {
            new TableColumn(table, SWT.LEFT).setText("Name");
        }
        for (Object value : columns) {
            Column column = (Column)value;
            TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
            tableColumn.setText(column.getTitle());
            tableColumn.addListener(SWT.Selection, e -> sortBy(column, tableColumn));
        }
        // A check toggle updates only that row's checked state. Any other selection event replaces
        // the model's selection with the data of all selected items.
        table.addListener(SWT.Selection, e -> {
            if (e.detail == SWT.CHECK) {
                model.setChecked(e.item.getData(), ((TableItem)e.item).getChecked());
            } else {
                List selection = new ArrayList();
                for (TableItem item : table.getSelection()) {
                    selection.add(item.getData());
                }
                model.setSelection(selection);
            }
        });
        if (growColumn) {
            table.addListener(SWT.Resize, e -> growLastColumn());
        }
        model.addListener(this);
        modelChanged();
    }

    public Control getControl() {
        return table;
    }

    @Override
    public void modelChanged() {
        // getRows returns a copy, so sorting it here leaves the model's own order untouched.
        List rows = model.getRows();
        if (sortColumn != null) {
            rows.sort((a, b) -> sortColumn.compareValues(a, b, ascending));
        }
        List selection = model.getSelection();
        table.removeAll();
        for (Object row : rows) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(row);
            item.setChecked(model.isChecked(row));
            // index is the next column to fill: 0 without the type column, otherwise 1. With
            // showType and two columns, the column texts go to columns 1 and 2.
            int index = 0;
            if (table.getColumnCount() == 0) {
                item.setText(String.valueOf(row));
            }
            if (showType) {
                item.setImage(0, renderer.render(row).getImage());
                item.setText(0, Strings.nullToEmpty(renderer.getText(row)));
                index++;
            }
            for (Object column : columns) {
                item.setText(index++, Strings.nullToEmpty(((Column)column).formatValue(row)));
            }
            if (selection.contains(row)) {
                table.select(table.indexOf(item));
            }
        }
        for (TableColumn column : table.getColumns()) {
            column.pack();
        }
        if (growColumn) {
            growLastColumn();
        }
    }

    private void sortBy(Column column, TableColumn tableColumn) {
        // A click on a new column sorts ascending. Each further click on the same column flips the
        // direction: ascending, then descending, then ascending again.
        ascending = column != sortColumn || !ascending;
        sortColumn = column;
        table.setSortColumn(tableColumn);
        table.setSortDirection(ascending ? SWT.UP : SWT.DOWN);
        modelChanged();
    }

    private void growLastColumn() {
        TableColumn[] tableColumns = table.getColumns();
        if (tableColumns.length == 0) {
            return;
        }
        // The last column gets the width the other columns leave of the client area, but never
        // less than its packed width.
        int width = table.getClientArea().width;
        for (int i = 0; i < tableColumns.length - 1; i++) {
            width -= tableColumns[i].getWidth();
        }
        TableColumn last = tableColumns[tableColumns.length - 1];
        last.pack();
        if (width > last.getWidth()) {
            last.setWidth(width);
        }
    }
}
