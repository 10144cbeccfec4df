package norterex;

import org.eclipse.swt.widgets.Control;

public final class ErrorDialogs {
    private ErrorDialogs() {
    }

    /**
     * Shows the configuration error, then puts the focus on the field at fault, if any.
     */
    public static void report(ConfigException e, ErrorReporter errorReporter) {
        Dialogs.showError("Configuration", e.getMessage(), e.getDetails(), false, errorReporter);
        Control control = e.getControl();
        if (control != null && !control.isDisposed()) {
            control.setFocus();
        }
    }
}
