package norterex;

import org.eclipse.jgit.lib.ProgressMonitor;

/**
 * Where a saving editor reports: the progress monitor of the running task (may be null), and the
 * reporter for its errors. An error ends the monitor's task.
 */
public final class ProgressErrorCallback implements ErrorReporter {
    private final ProgressMonitor monitor;
    private final ErrorReporter errorReporter;

    public ProgressErrorCallback(ProgressMonitor monitor, ErrorReporter errorReporter) {
        this.monitor = monitor;
        this.errorReporter = errorReporter;
    }

    @Override
    public void showError(String title, String message, String details) {
        if (monitor != null) {
            monitor.endTask();
        }
        errorReporter.showError(title, message, details);
    }
}
