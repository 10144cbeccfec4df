package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a repository operation works on: the repository's content provider, the participant
 * repository it acts for, and the listener told when it is done.
 */
public final class OperationContext {
    private final ContentProvider provider;
    private final ReviewRepository repository;
    private final OperationListener listener;

    public OperationContext(@NotNull ContentProvider provider, @NotNull ReviewRepository repository,
        @NotNull OperationListener listener) {
        this.provider = provider;
        this.repository = repository;
        this.listener = listener;
    }

    @NotNull
    public ContentProvider getContentProvider() {
        return provider;
    }

    @NotNull
    public ReviewRepository getRepository() {
        return repository;
    }

    @NotNull
    public OperationListener getListener() {
        return listener;
    }
}
