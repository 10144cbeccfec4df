/*
 * Adapts a JGit ProgressMonitor to the TaskMonitor interface. create passes the monitor through
 * Checks.notNull and returns an anonymous TaskMonitor whose four methods forward one to one to
 * beginTask, update, endTask and isCancelled.
 */
package norterex;

import org.eclipse.jgit.lib.ProgressMonitor;
import org.jetbrains.annotations.NotNull;

/**
 * Makes a {@link TaskMonitor} that reports to a JGit progress monitor.
 */
public final class TaskMonitorFactory {
    private TaskMonitorFactory() {
    }

    public static TaskMonitor create(@NotNull ProgressMonitor progress) {
        Checks.notNull(progress);
        return new TaskMonitor() {
            @Override
            public void beginTask(String title, int totalWork) {
                progress.beginTask(title, totalWork);
            }

            @Override
            public void worked(int work) {
                // The amount passes through unchanged, so callers must give the units done since
                // the last call, as JGit's update expects, not a running total.
                progress.update(work);
            }

            @Override
            public void done() {
                progress.endTask();
            }

            @Override
            public boolean isCanceled() {
                return progress.isCancelled();
            }
        };
    }
}
