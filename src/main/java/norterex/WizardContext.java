package norterex;

/**
 * The dialog that holds a settings page.
 */
public interface WizardContext {
    /**
     * Told when a field of the page changes.
     */
    ChangeListener getHostContext();

    /**
     * Brings the dialog up to date with the page (its buttons, its size).
     */
    void refresh();
}
