package norterex;

import java.io.File;

/**
 * What a program part needs to know of the running application.
 */
public final class AppContext {
    private final File settingsDirectory;
    private final String productName;

    AppContext(File settingsDirectory, String productName) {
        this.settingsDirectory = settingsDirectory;
        this.productName = productName;
    }

    public File getSettingsDirectory() {
        return settingsDirectory;
    }

    public String getProductName() {
        return productName;
    }
}
