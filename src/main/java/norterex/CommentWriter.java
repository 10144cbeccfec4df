package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a comment entry on a commit: the text as its summary, the line and the repository as
 * properties.
 */
public final class CommentWriter {
    private final ContentProvider provider;

    public CommentWriter(@NotNull ContentProvider provider) {
        this.provider = provider;
    }

    /**
     * @param path the commented file, or null for the commit itself
     * @param line the commented line, or null for the whole file
     */
    public PullRequestData write(@NotNull CommitHash commit, ReviewPath path, Integer line, @NotNull String text,
        @NotNull ReviewRepository repository) throws ReadException {
        Map<String, String> properties = new HashMap<>();
        if (line != null)
            properties.put("line", line.toString());
        properties.put("repository", repository.getKey());
        return new ReviewManager(provider).addReview(ReviewAnchor.forCommit(commit), path, text, properties);
    }
}
