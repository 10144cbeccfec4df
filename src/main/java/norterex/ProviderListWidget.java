package norterex;

import org.eclipse.swt.widgets.Composite;

/**
 * List panel for HostingProviderPanel. Each provider is labelled with its display name; any other
 * item is labelled with the owner's default provider string.
 */
class ProviderListWidget extends ItemListPanel {
    final HostingProviderPanel owner;

    ProviderListWidget(HostingProviderPanel panelWidget, String text, Composite parent) {
        super(text, parent);
        this.owner = panelWidget;
    }

    @Override
    protected String labelFor(Object node) {
        if (node == null) throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter must not be null", "0"));
        if (node instanceof HostingProvider) {
            String name = ((HostingProvider)node).displayName(false);
            if (name == null) throw new IllegalStateException("@NotNull method must not return null");
            return name;
        }
        // The only non-provider item is the defaultProvider string that the owner adds first. A
        // null value is shown as an empty label.
        String provider = Strings.nullToEmpty(owner.defaultProvider);
        if (provider == null) throw new IllegalStateException("@NotNull method must not return null");
        return provider;
    }
  }
