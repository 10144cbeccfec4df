/*
 * Runs the updater: it initializes the bootstrap and product details, then takes the shared
 * context from the registry and passes the command-line arguments to an UpdateRunner.
 */
package unnamed;

import java.io.IOException;

import norterex.AppContext;
import norterex.AppRegistry;
import norterex.Bootstrap;
import norterex.ProductInfo;

public class NorteRexUpdater {

    public static void main(final String[] args) throws IOException {
        Bootstrap.initialize("norterex");

        ProductInfo.initialize("NorteRex", "NorteRex", "support@vendor.example", "sales@vendor.example", "vendor", "vendor");

        // The context is read only after both initialize calls have run.
        final AppContext context = AppRegistry.getContext();
        new UpdateRunner(context).run(args);
    }
}
