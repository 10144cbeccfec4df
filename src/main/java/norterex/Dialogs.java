package norterex;

import org.eclipse.swt.widgets.Display;

public final class Dialogs {
    private Dialogs() {
    }

    /**
     * Shows the error through the reporter: now, or when async, later on the UI thread of the
     * default display (so that a background thread can call it).
     */
    public static void showError(String title, String message, String details, boolean async, ErrorReporter errorReporter) {
        if (async) {
            Display.getDefault().asyncExec(() -> errorReporter.showError(title, message, details));
        } else {
            errorReporter.showError(title, message, details);
        }
    }
}
