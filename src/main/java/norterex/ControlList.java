package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * Controls that are to line up with one another, such as the field labels of all provider editors:
 * a GridLayoutBuilder gives them one width.
 */
public final class ControlList {
    private final List<Control> controls = new ArrayList<>();

    public void add(Control control) {
        controls.add(control);
    }

    List<Control> getControls() {
        return controls;
    }
}
