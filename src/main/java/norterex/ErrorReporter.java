package norterex;

/**
 * Shows an error to the user.
 */
public interface ErrorReporter {
    void showError(String title, String message, String details);
}
