package norterex;

import java.io.IOException;

import com.syntevo.common.gui.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal dialog around one text control: a top label, a field label, the control of the subclass,
 * and OK and Cancel. Its size is remembered in the state file under the preferences key.
 */
public abstract class TextDialog {
    protected final int style;
    private final String topLabel;
    private final String fieldLabel;
    private final Image icon;
    private final ErrorReporter errorReporter;
    private final OkButton okButton = new OkButton();
    private String title = "";
    private String preferencesKey;
    private int width;
    private int height;
    private Window parent;
    private Shell shell;
    private boolean confirmed;

    protected TextDialog(int style, String topLabel, String fieldLabel, Image icon, ErrorReporter errorReporter) {
        this.style = style;
        this.topLabel = topLabel;
        this.fieldLabel = fieldLabel;
        this.icon = icon;
        this.errorReporter = errorReporter;
    }

    public void setPreferences(String key, int width, int height, Window parent) {
        this.preferencesKey = key;
        this.width = width;
        this.height = height;
        this.parent = parent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public OkButton getOkButton() {
        return okButton;
    }

    protected abstract Control createControl(Composite parent);

    /**
     * The dialog that hosts the control, for editors that enable its OK button.
     */
    protected TextDialog getHost() {
        return this;
    }

    /**
     * Runs on OK, while the controls still exist: remembers the dialog's size.
     */
    protected void storeState() {
        Point size = shell.getSize();
        try {
            PreferencesHelper.storeSize(preferencesKey, size.x, size.y);
        } catch (IOException e) {
            errorReporter.showError(title, "Could not store the dialog size.", e.getMessage());
        }
    }

    /**
     * Runs when the dialog closes, after OK or not.
     */
    protected void release() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    /**
     * Shows the dialog until it closes; true when it was closed with OK.
     */
    public boolean open() {
        confirmed = false;
        shell = new Shell(parent != null ? parent.getShell() : null, style);
        shell.setText(title);
        shell.setImage(icon);
        shell.setLayout(new GridLayout());
        new Label(shell, SWT.NONE).setText(topLabel);
        new Label(shell, SWT.WRAP).setText(fieldLabel);
        createControl(shell).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        buttons.setLayout(new GridLayout(2, true));
        okButton.create(buttons);
        Button cancel = new Button(buttons, SWT.PUSH);
        cancel.setText("Cancel");
        cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        okButton.button.addListener(SWT.Selection, e -> {
            confirmed = true;
            storeState();
            shell.close();
        });
        cancel.addListener(SWT.Selection, e -> shell.close());
        shell.addListener(SWT.Close, e -> release());
        int[] size = PreferencesHelper.getSize(preferencesKey, width, height);
        shell.setSize(size[0], size[1]);
        shell.open();
        Display display = shell.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return confirmed;
    }

    /**
     * The OK button's label and state, kept before the button exists.
     */
    public static final class OkButton {
        private String label = "OK";
        private boolean enabled = true;
        private Button button;

        public void setLabel(String label) {
            this.label = label;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (button != null && !button.isDisposed()) {
                button.setEnabled(enabled);
            }
        }

        private void create(Composite parent) {
            button = new Button(parent, SWT.PUSH);
            button.setText(label);
            button.setEnabled(enabled);
            button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
    }
}
