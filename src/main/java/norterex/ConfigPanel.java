package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Holds several controls and shows one of them at a time.
 */
public class ConfigPanel extends Composite {
    private final StackLayout stack = new StackLayout();

    public ConfigPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(stack);
    }

    /**
     * Shows the given child; null shows none.
     */
    public void showControl(Control control) {
        stack.topControl = control;
        layout();
    }
}
