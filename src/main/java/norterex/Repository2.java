package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A participant repository of pull requests. Entries store only its key (property "repository"),
 * and a pull request's assignees are such keys, so a repository read back has its key as name.
 */
public final class Repository2 {
    private final String key;
    private final String name;

    public Repository2(@NotNull String key, @NotNull String name) {
        this.key = key;
        this.name = name;
    }

    @NotNull
    public static Repository2 of(@NotNull String key) {
        return new Repository2(key, key);
    }

    @NotNull
    public String getKey() {
        return key;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The key, which is the same whether the repository was made here or read back.
     */
    @NotNull
    public String getSortKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Repository2 && key.equals(((Repository2) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
