package norterex;

/**
 * Told when a repository operation has finished, so that a window can refresh.
 */
public interface OperationListener {
    void operationDone();
}
