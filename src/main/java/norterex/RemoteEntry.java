package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A remote as configured in the repository (a {@code remote.<name>} section).
 */
public final class RemoteEntry implements Remote {
    private final String name;

    public RemoteEntry(@NotNull String name) {
        this.name = Checks.notNull(name);
    }

    @Override
    public String getName() {
        return name;
    }

    /** The name a {@link RemoteKey} of this remote has. */
    public String getKeyName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
