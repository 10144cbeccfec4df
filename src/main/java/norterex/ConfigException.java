package norterex;

import org.eclipse.swt.widgets.Control;

/**
 * A configuration that cannot be used: the message, details, and the field at fault if known.
 */
public class ConfigException extends Exception {
    private final Control control;
    private final String details;

    /**
     * An error of the editor as a whole (such as its name), with no single field at fault.
     */
    public ConfigException(ConfigEditor editor, String message, String details) {
        this((Control)null, message, details);
    }

    public ConfigException(Control control, String message, String details) {
        super(message);
        this.control = control;
        this.details = details;
    }

    public Control getControl() {
        return control;
    }

    public String getDetails() {
        return details;
    }
}
