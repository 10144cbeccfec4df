package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A remote by name, with value equality.
 */
public final class RemoteKey implements Remote {
    private final String name;

    public RemoteKey(@NotNull String name) {
        this.name = Checks.notNull(name);
    }

    /**
     * True when the remote has the given name, as from {@link BranchRef#getRemoteName()}.
     */
    public static boolean matches(@NotNull Remote remote, String remoteName) {
        return remote.getName().equals(remoteName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteKey && name.equals(((RemoteKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
