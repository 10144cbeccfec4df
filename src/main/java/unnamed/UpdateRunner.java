/*
 * Fills in the hooks AbstractUpdater leaves open: config files and config resets go to ConfigStore
 * by ConfigKey, state resets go to PreferencesHelper, and the icon comes from IconLoader. Each
 * method only forwards to a static helper.
 */
package unnamed;

import java.io.File;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

import norterex.AbstractUpdater;
import norterex.AppContext;
import norterex.ConfigKey;
import norterex.ConfigStore;
import norterex.IconLoader;
import norterex.PreferencesHelper;

final class UpdateRunner extends AbstractUpdater {

    UpdateRunner(final AppContext context) {
        super(context);
    }

    @Override
    protected File getConfigFile(final ConfigKey key) {
        return ConfigStore.getFile(key);
    }

    @Override
    protected void resetConfig(final ConfigKey key) {
        ConfigStore.reset(key);
    }

    @Override
    protected void resetState() {
        PreferencesHelper.resetState();
    }

    /**
     * Marked non-null, and it returns IconLoader's result unchecked.
     */
    @NotNull
    @Override
    public Image getIcon() {
        return IconLoader.getAppIcon();
    }
}
