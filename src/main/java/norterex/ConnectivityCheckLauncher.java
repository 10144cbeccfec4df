/*
 * A Runnable that HostingProviderPanel hands to an editor's save step. When run, it builds a
 * connectivity check for the saved configuration and runs it through the panel's task runner with
 * a progress message.
 */
package norterex;

class ConnectivityCheckLauncher implements Runnable {
    final HostingProvider provider;
    final HostingConfiguration configuration;
    /**
     * Supplies the connection settings, error reporter and task runner. These are read when run is
     * called, not at construction.
     */
    final HostingProviderPanel owner;

    ConnectivityCheckLauncher(HostingProviderPanel providerPanel, HostingProvider provider, HostingConfiguration config) {
        this.owner = providerPanel;
        this.provider = provider;
        this.configuration = config;
    }

    @Override
    public void run() {
        ConnectivityCheck check = new ConnectivityCheck(provider, this.configuration, owner.connectionSettings, new ErrorSink(owner.errorReporter));
        owner.taskRunner.runWithProgress("Checking connectivity", "Please wait a few moments while connectivity to the hosting provider is checked.", check);
    }
  }
