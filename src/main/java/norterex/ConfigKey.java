package norterex;

/**
 * The config files of the settings directory.
 */
public enum ConfigKey {
    PREFERENCES("preferences.properties"),
    HOSTING_ACCOUNTS("hosting-accounts.properties");

    private final String fileName;

    ConfigKey(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
