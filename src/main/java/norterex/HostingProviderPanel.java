/*
 * Drives the hosting-provider page: a list of providers next to a details area that shows the
 * selected provider's editor control. createControl must run before onChange, saveSelected or
 * updateDetails. It creates the list and the details panel, and it fills the editors and controls
 * maps with one entry per registered provider. saveSelected loads the selected editor into a new
 * configuration, rejects a duplicate of an existing account, and gives the configuration a name no
 * other stored configuration has. It then hands the configuration to the editor's save together
 * with a connectivity-check launcher. The static helpers check names and duplicates against a set
 * of configurations.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public final class HostingProviderPanel implements ChangeListener {
   /**
    * Package-visible so that ConnectivityCheckLauncher can pass it to the check it builds.
    */
   final ErrorReporter errorReporter;
   private final AccountContext accountContext;
   /**
    * Optional string shown as the first list item. It is not a HostingProvider, so selecting it
    * counts as no provider for saving and for the details view.
    */
   final String defaultProvider;
   /**
    * Maps each provider to the control its editor built; filled in createControl. A lookup with
    * any non-provider key returns null.
    */
   private final Map controls;
   /**
    * Maps each provider to its editor; filled in createControl and read by saveSelected.
    */
   private final Map editors;
   private final ConfigurationStore configStore;
   final ConnectionSettings connectionSettings;
   private final ProviderOptions options;
   /**
    * Stays null until createControl runs, so methods that read the selection must not be called
    * before then.
    */
   private ItemListPanel list;
   private ConfigPanel detailsPanel;
   final TaskRunner taskRunner;
   private final boolean createMode;

   /**
    * Returns the names of all given configurations. Equal names collapse into one entry.
    */
   public static Set namesOf(Set configurations) {
      if(configurations == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      Set names = new HashSet();
      Iterator iterator = configurations.iterator();

      while(iterator.hasNext()) {
         HostingConfiguration configuration = (HostingConfiguration)iterator.next();
         names.add(configuration.getName());
      }

      return names;
   }

   /**
    * Throws when the editor has no name, or when another configuration has an equal name. The
    * configuration passed in is recognised by identity and skipped, so re-checking an edited
    * configuration does not clash with itself.
    */
   public static void checkName(ConfigEditor editor, Set configurations, HostingConfiguration configuration) throws ConfigException {
      if(editor == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      if(configurations == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
      if(configuration == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
      String name = editor.getName();
      if(name == null) {
         throw new ConfigException(editor, "Please enter the configuration name.", "The configuration name will help you to identify the configuration.");
      } else {
         Iterator iterator = configurations.iterator();

         HostingConfiguration other;
         // Keeps iterating past the configuration itself and past every different name. Running
         // out of configurations means the name is free.
         do {
            if(!iterator.hasNext()) {
               return;
            }

            other = (HostingConfiguration)iterator.next();
         } while(other == configuration || !Comparisons.equal(other.getName(), name));

         throw new ConfigException(editor, "There is already another configuration with the same name.", "The configuration name must be unique.");
      }
   }

   /**
    * A duplicate is another instance that has an equal account key, exactly the same class, and
    * that the provider reports as the same account. The first match ends the search, and its name
    * goes into the error details.
    */
   public static void checkDuplicate(Set availableConfigs, HostingProvider provider, HostingConfiguration newConfig) throws ConfigException {
      if(availableConfigs == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      if(provider == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
      if(newConfig == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
      Iterator iterator = availableConfigs.iterator();

      HostingConfiguration other;
      do {
         if(!iterator.hasNext()) {
            return;
         }

         other = (HostingConfiguration)iterator.next();
      } while(other == newConfig || !newConfig.accountKey().equals(other.accountKey()) || newConfig.getClass() != other.getClass() || !provider.sameAccount(newConfig, other));

      throw new ConfigException((Control)null, "There is already another configuration with the same name.", other.getName() + " has the same connection parameters. It makes no sense to have duplicate configurations for the same account.");
   }

   /**
    * Turns a failed duplicate check into an error dialog titled "Hosting provider" and a false
    * result. True means no duplicate was found.
    */
   public static boolean isValid(Set availableConfigs, HostingProvider provider, HostingConfiguration newConfig, ErrorReporter errorReporter) {
      if(availableConfigs == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      if(provider == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
      if(newConfig == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
      if(errorReporter == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));

      try {
         checkDuplicate(availableConfigs, provider, newConfig);
         return true;
      } catch (ConfigException e) {
         Dialogs.showError("Hosting provider", e.getMessage(), e.getDetails(), false, errorReporter);
         return false;
      }
   }

   /**
    * The message numbers follow parameter positions. defaultProvider, at position 1, is the only
    * object parameter allowed to be null.
    */
   public HostingProviderPanel(boolean createMode, String defaultProvider, ConfigurationStore configStore, AccountContext accountContext, TaskRunner taskRunner, ConnectionSettings connectionSettings, ProviderOptions options, ErrorReporter errorReporter) {
      this.controls = new HashMap();
      this.editors = new HashMap();
      if(configStore == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "2"));
      if(accountContext == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "3"));
      if (taskRunner == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "4"));
      if (connectionSettings == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "5"));
      if (options == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "6"));
      if (errorReporter == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "7"));
      this.createMode = createMode;
      this.defaultProvider = defaultProvider;
      this.configStore = configStore;
      this.accountContext = accountContext;
      this.connectionSettings = connectionSettings;
      this.options = options;
      this.errorReporter = errorReporter;
      this.taskRunner = taskRunner;
   }

   @Override
   public void onChange(ChangeEvent event) {
      if(event == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
      this.updateDetails();
   }

   public Control createControl(final WizardContext context, final Composite parent) {
      if(parent == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "1"));
      Composite composite = com.syntevo.common.gui.Widgets.createComposite(parent);
      this.list = new ProviderListWidget(this, null, composite);
      this.detailsPanel = new ConfigPanel(composite);
      // The list items are the default provider string, if there is one, followed by all
      // registered providers.
      ArrayList items = new ArrayList();
      if(this.defaultProvider != null) {
         items.add(this.defaultProvider);
      }

      List providers = ProviderRegistry.all();
      items.addAll(providers);
      this.list.setItems(items);
      ControlList controlList = new ControlList();
      Iterator iterator = providers.iterator();

      // Every provider builds its editor into the shared controlList and the details panel before
      // any selection is handled.
      while(iterator.hasNext()) {
         HostingProvider provider = (HostingProvider)iterator.next();
         ProviderEditor editor = provider.createEditor(this.createMode, this.accountContext, this.options, this.errorReporter);
         this.editors.put(provider, editor);
         Control control = editor.build(controlList, this.detailsPanel);
         this.controls.put(provider, control);
         editor.setHostContext(context.getHostContext());
      }

      context.refresh();
      // The listener is added only after every control is in the map, so onChange never looks up a
      // provider that is not yet present. The call that follows shows the initial selection.
      this.list.addListener(this);
      this.updateDetails();
      GridLayoutBuilder layout = GridLayoutBuilder.of(composite);
      layout.add(0, controlList);
      layout.setDefaults();
      layout.setMargins();
      layout.expandColumns();
      layout.fillColumns();
      layout.fillRows();
      layout.place(this.list.getControl(), 0, 0, 1, 3);
      layout.place(this.detailsPanel, 2, 0, 1, 3);
      return composite;
   }

   /**
    * Returns false only when the selection is not a provider. Once a provider is selected, the
    * result is true, even when validation fails and the error has been reported instead of saving.
    */
   public boolean saveSelected() {
      Object selection = this.list.getSelection();
      if(!(selection instanceof HostingProvider)) {
         return false;
      } else {
         HostingProvider provider = (HostingProvider)selection;
         ProviderEditor editor = (ProviderEditor)this.editors.get(provider);
         HostingConfiguration configuration = provider.newConfiguration(this.accountContext);

         try {
            Set configurations = this.configStore.getConfigurations();
            // The editor's values are loaded into the new configuration before the duplicate
            // check, because the check compares account keys read from it.
            editor.load(configuration);
            checkDuplicate(configurations, provider, configuration);
            Set names = namesOf(configurations);
            String baseName = provider.defaultName(configuration);
            int counter = 1;

            // Append a counter until the name differs from all existing configuration names.
            String name;
            // Example: with base name "Hub" and existing names "Hub" and "Hub (1)", the loop tries
            // "Hub", then "Hub (1)", and stops at "Hub (2)". The counter limit puts an upper bound
            // on the loop.
            for(name = baseName; counter < Integer.MAX_VALUE && names.contains(name); name = baseName + " (" + counter++ + ")") {
               ;
            }

            configuration.setName(name);
         } catch (ConfigException e) {
            // An error from loading, the duplicate check or naming is reported, and the editor's
            // save is skipped.
            ErrorDialogs.report(e, this.errorReporter);
            return true;
         }

         // The launcher lets the editor start a connectivity check for the newly named
         // configuration as part of its save.
         editor.save(configuration, new ProgressErrorCallback(null, this.errorReporter), new ConnectivityCheckLauncher(this, provider, configuration));
         return true;
      }
   }

   private void updateDetails() {
      Object selection = this.list.getSelection();
      // Any non-provider selection becomes a null key, so the details panel receives null from the
      // controls map.
      HostingProvider provider = selection instanceof HostingProvider?(HostingProvider)selection:null;
      this.detailsPanel.showControl((Control)this.controls.get(provider));
   }
}
