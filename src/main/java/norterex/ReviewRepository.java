package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A participant repository of pull requests. Entries store only its key (property "repository"),
 * and a pull request's assignees are such keys, so a repository read back has its key as name.
 */
public final class ReviewRepository {
    private final String key;
    private final String name;

    public ReviewRepository(@NotNull String key, @NotNull String name) {
        this.key = key;
        this.name = name;
    }

    @NotNull
    public static ReviewRepository of(@NotNull String key) {
        return new ReviewRepository(key, key);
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
        return o instanceof ReviewRepository && key.equals(((ReviewRepository) o).key);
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
