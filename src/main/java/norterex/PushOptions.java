package norterex;

import java.util.function.Consumer;

/**
 * Options of a push or fetch; receives progress text.
 */
public class PushOptions {
    public static final PushOptions DEFAULT = new PushOptions(null);

    private final Consumer<String> progress;

    public PushOptions(Consumer<String> progress) {
        this.progress = progress;
    }

    public void report(String message) {
        if (progress != null) {
            progress.accept(message);
        }
    }
}
