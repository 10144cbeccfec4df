package unnamed;

import norterex.NorteRexApp;

public final class NorteRex {

    /**
     * Entry point that passes the command-line arguments unchanged to NorteRexApp and starts it.
     */
    public static void main(final String[] args) {
        new NorteRexApp(args).start();
    }
}
