/*
 * Keeps the product's names and addresses in static fields that initialize replaces all at once.
 * Before that call, both names are NorteRex and the addresses and vendor names are null. After it,
 * the getters return exactly what was passed, including null.
 */
package norterex;

/**
 * The product's names and addresses.
 */
public final class ProductInfo {
    private static String productName = "NorteRex";
    private static String shortName = "NorteRex";
    private static String supportAddress;
    private static String salesAddress;
    private static String vendorName;
    private static String vendorShortName;

    private ProductInfo() {
    }

    /**
     * Every argument overwrites its field, so passing null clears that field instead of keeping
     * the earlier value.
     */
    public static void initialize(String productName, String shortName, String supportAddress, String salesAddress, String vendorName, String vendorShortName) {
        ProductInfo.productName = productName;
        ProductInfo.shortName = shortName;
        ProductInfo.supportAddress = supportAddress;
        ProductInfo.salesAddress = salesAddress;
        ProductInfo.vendorName = vendorName;
        ProductInfo.vendorShortName = vendorShortName;
    }

    public static String getProductName() {
        return productName;
    }

    public static String getSupportAddress() {
        return supportAddress;
    }
}
