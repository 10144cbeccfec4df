package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A remote's review id: names the refs under refs/meta/norterex/remotes that hold the remote's
 * review data. Kept in the remote's git config section.
 */
public final class RemoteId {
    private final String id;

    public RemoteId(@NotNull String id) {
        this.id = Checks.notNull(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteId && id.equals(((RemoteId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
