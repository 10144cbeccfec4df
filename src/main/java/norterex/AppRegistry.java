package norterex;

public final class AppRegistry {
    private AppRegistry() {
    }

    /**
     * The context of the initialized application (Bootstrap and ProductInfo).
     */
    public static AppContext getContext() {
        return new AppContext(Bootstrap.getSettingsDirectory(), ProductInfo.getProductName());
    }
}
