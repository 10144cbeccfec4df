package norterex;

/**
 * Reports errors from a background thread: they are shown on the UI thread.
 */
public final class ErrorSink implements ErrorReporter {
    private final ErrorReporter errorReporter;

    public ErrorSink(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
    }

    @Override
    public void showError(String title, String message, String details) {
        Dialogs.showError(title, message, details, true, errorReporter);
    }
}
