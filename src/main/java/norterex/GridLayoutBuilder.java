/*
 * Wraps a composite whose GridLayout it owns and keeps the placed controls with their cells. Each
 * place call records the cell and rebuilds the whole arrangement: it sizes the grid, fills holes
 * with zero-size labels and reorders the composite's children, because a GridLayout assigns cells
 * in child order rather than by coordinates.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Lays out a composite's children in the cells of a GridLayout: each control is placed at a column
 * and row with its spans; cells left free get an empty filler, so that the columns keep their
 * places. The fill and expand settings apply to the controls placed after them.
 */
public final class GridLayoutBuilder {
    private final Composite composite;
    private final GridLayout layout = new GridLayout();
    /**
     * Parallel to placed: entry i holds the column, row, column span and row span of placed
     * control i.
     */
    private final List<int[]> cells = new ArrayList<>();
    private final List<Control> placed = new ArrayList<>();
    /**
     * Filler labels from the last arrange, disposed and rebuilt each time.
     */
    private final List<Control> fillers = new ArrayList<>();
    private boolean expand;
    private boolean fillColumns;
    private boolean fillRows;

    private GridLayoutBuilder(Composite composite) {
        this.composite = composite;
        composite.setLayout(layout);
    }

    public static GridLayoutBuilder of(Composite composite) {
        return new GridLayoutBuilder(composite);
    }

    /**
     * Gives the listed controls one width: that of the widest, and at least minWidth.
     */
    public void add(int minWidth, ControlList controls) {
        // The hint goes into existing GridData, so call this after place: place sets fresh
        // GridData and would drop the width hint.
        int width = minWidth;
        for (Control control : controls.getControls()) {
            width = Math.max(width, control.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        }
        for (Control control : controls.getControls()) {
            GridData data = control.getLayoutData() instanceof GridData ? (GridData)control.getLayoutData() : new GridData();
            data.widthHint = width;
            control.setLayoutData(data);
        }
    }

    /**
     * The standard spacing between cells.
     */
    public void setDefaults() {
        layout.horizontalSpacing = 8;
        layout.verticalSpacing = 8;
        layout.makeColumnsEqualWidth = false;
    }

    /**
     * The standard margins of a dialog's content.
     */
    public void setMargins() {
        layout.marginWidth = 10;
        layout.marginHeight = 10;
    }

    public void expandColumns() {
        expand = true;
    }

    public void fillColumns() {
        fillColumns = true;
    }

    public void fillRows() {
        fillRows = true;
    }

    public void place(Control control, int column, int row, int columnSpan, int rowSpan) {
        // Vertical grab follows fillRows rather than a flag of its own, so filled rows also take
        // spare height.
        control.setLayoutData(new GridData(fillColumns ? SWT.FILL : SWT.BEGINNING, fillRows ? SWT.FILL : SWT.BEGINNING, expand, fillRows, columnSpan, rowSpan));
        placed.add(control);
        cells.add(new int[] {column, row, columnSpan, rowSpan});
        arrange();
    }

    private void arrange() {
        fillers.forEach(Control::dispose);
        fillers.clear();
        int columns = 0;
        int rows = 0;
        for (int[] cell : cells) {
            // The grid reaches the farthest cell edge: a cell at column 1 with column span 2 makes
            // 3 columns.
            columns = Math.max(columns, cell[0] + cell[2]);
            rows = Math.max(rows, cell[1] + cell[3]);
        }
        Control[][] grid = new Control[rows][columns];
        for (int i = 0; i < cells.size(); i++) {
            int[] cell = cells.get(i);
            for (int row = cell[1]; row < cell[1] + cell[3]; row++) {
                for (int column = cell[0]; column < cell[0] + cell[2]; column++) {
                    // Where cells overlap, the later placed control takes the shared cells.
                    grid[row][column] = placed.get(i);
                }
            }
        }
        layout.numColumns = columns;
        Control previous = null;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                Control control = grid[row][column];
                if (control == null) {
                    control = new Label(composite, SWT.NONE);
                    control.setLayoutData(new GridData(0, 0));
                    fillers.add(control);
                } else if (row > 0 && grid[row - 1][column] == control || column > 0 && grid[row][column - 1] == control) {
                    continue;
                }
                if (previous == null) {
                    // moveAbove(null) puts the first control at the start of the child order; each
                    // next one goes right after the previous, giving row-major order.
                    control.moveAbove(null);
                } else {
                    control.moveBelow(previous);
                }
                previous = control;
            }
        }
        composite.layout();
    }
}
