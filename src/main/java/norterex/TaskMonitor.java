package norterex;

/**
 * Progress and cancel of a long task, such as a fetch or push.
 */
public interface TaskMonitor {
    void beginTask(String title, int totalWork);

    void worked(int work);

    void done();

    boolean isCanceled();
}
