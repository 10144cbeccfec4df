package norterex;

import java.io.IOException;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The fields of a hosting account: server URL, user and token, and a name unless a new account is
 * created (its name is then made from the account).
 */
public class ProviderEditor implements ConfigEditor {
    private final HostingProvider provider;
    private final boolean createMode;
    private final AccountContext accountContext;
    private final ProviderOptions options;
    private Text nameText;
    private Text urlText;
    private Text userText;
    private Text tokenText;
    private ChangeListener hostContext;

    public ProviderEditor(HostingProvider provider, boolean createMode, AccountContext accountContext, ProviderOptions options) {
        this.provider = provider;
        this.createMode = createMode;
        this.accountContext = accountContext;
        this.options = options;
    }

    /**
     * Builds the fields in the panel; their labels join the list of labels to line up.
     */
    public Control build(ControlList labels, ConfigPanel panel) {
        Composite composite = new Composite(panel, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        if (!createMode) {
            nameText = field(composite, labels, "Name:", SWT.NONE);
        }
        urlText = field(composite, labels, "Server URL:", SWT.NONE);
        urlText.setText(Strings.nullToEmpty(options.getDefaultUrl()));
        userText = field(composite, labels, "User:", SWT.NONE);
        tokenText = field(composite, labels, "Token:", SWT.PASSWORD);
        return composite;
    }

    private Text field(Composite parent, ControlList labels, String label, int style) {
        Label labelControl = new Label(parent, SWT.NONE);
        labelControl.setText(label);
        labels.add(labelControl);
        Text text = new Text(parent, SWT.BORDER | style);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        text.addListener(SWT.Modify, e -> {
            if (hostContext != null) {
                hostContext.onChange(new ChangeEvent(this));
            }
        });
        return text;
    }

    /**
     * The listener of the dialog that holds the editor, told of each change of a field.
     */
    public void setHostContext(ChangeListener hostContext) {
        this.hostContext = hostContext;
    }

    @Override
    public String getName() {
        String name = nameText != null ? nameText.getText().trim() : "";
        return name.isEmpty() ? null : name;
    }

    /**
     * Copies the fields into the configuration.
     */
    public void load(HostingConfiguration configuration) throws ConfigException {
        String url = urlText.getText().trim();
        if (url.isEmpty()) {
            throw new ConfigException(urlText, "Please enter the server URL.", "The address of the hosting server, such as https://git.example.com.");
        }
        configuration.setUrl(url);
        configuration.setUser(userText.getText().trim());
        configuration.setToken(tokenText.getText().trim());
    }

    /**
     * Checks a typed name and that the account is not stored yet, stores the configuration, then
     * runs afterSave. Errors go to the callback, and nothing is stored.
     */
    public void save(HostingConfiguration configuration, ProgressErrorCallback callback, Runnable afterSave) {
        Set configurations = accountContext.getConfigurations();
        if (nameText != null) {
            try {
                HostingProviderPanel.checkName(this, configurations, configuration);
            } catch (ConfigException e) {
                ErrorDialogs.report(e, callback);
                return;
            }
            configuration.setName(getName());
        }
        if (!HostingProviderPanel.isValid(configurations, provider, configuration, callback)) {
            return;
        }
        try {
            accountContext.store(configuration);
        } catch (IOException e) {
            callback.showError("Hosting provider", "Could not store the account.", e.getMessage());
            return;
        }
        afterSave.run();
    }
}
