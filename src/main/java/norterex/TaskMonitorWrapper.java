/*
 * Does the reverse of TaskMonitorFactory: wrap passes a TaskMonitor through Checks.notNull and
 * returns a JGit ProgressMonitor that forwards beginTask, update, endTask and isCancelled to it.
 */
package norterex;

import org.eclipse.jgit.lib.ProgressMonitor;
import org.jetbrains.annotations.NotNull;

/**
 * Shows a {@link TaskMonitor} to JGit as its progress monitor.
 */
public final class TaskMonitorWrapper implements ProgressMonitor {
    private final TaskMonitor monitor;

    private TaskMonitorWrapper(TaskMonitor monitor) {
        this.monitor = monitor;
    }

    public static TaskMonitorWrapper wrap(@NotNull TaskMonitor monitor) {
        return new TaskMonitorWrapper(Checks.notNull(monitor));
    }

    /**
     * TaskMonitor has no counterpart for JGit's overall task count, so the count is dropped.
     */
    @Override
    public void start(int totalTasks) {
    }

    @Override
    public void beginTask(String title, int totalWork) {
        monitor.beginTask(title, totalWork);
    }

    @Override
    public void update(int completed) {
        monitor.worked(completed);
    }

    @Override
    public void endTask() {
        monitor.done();
    }

    @Override
    public boolean isCancelled() {
        return monitor.isCanceled();
    }
}
