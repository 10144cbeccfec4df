package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.StoredConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The review settings of a repository's remotes. Each remote that takes part in reviews has a
 * review id, kept as {@code remote.<name>.reviewid} in the repository's git config.
 */
public final class ReviewConfigs {
    private static final String REMOTE_SECTION = "remote";
    private static final String REVIEW_ID_KEY = "reviewid";

    private final List<RemoteEntry> remotes;
    private final Map<String, RemoteEntry> remotesById = new HashMap<>();

    private ReviewConfigs(List<RemoteEntry> remotes) {
        this.remotes = Collections.unmodifiableList(new ArrayList<>(remotes));
    }

    public static ReviewConfigs load(@NotNull RepoContext repoContext, @NotNull List<RemoteEntry> remoteSettings) {
        ReviewConfigs configs = new ReviewConfigs(remoteSettings);
        for (RemoteEntry remote : remoteSettings) {
            RemoteId remoteId = getRemoteId(remote, repoContext);
            if (remoteId != null)
                configs.remotesById.put(remoteId.toString(), remote);
        }
        return configs;
    }

    public List<RemoteEntry> getRemotes() {
        return remotes;
    }

    /**
     * The remote with the given review id, or null.
     */
    @Nullable
    public RemoteEntry findRemote(String remoteId) {
        return remotesById.get(remoteId);
    }

    @Nullable
    public static RemoteId getRemoteId(@NotNull Remote remote, @NotNull RepoContext repoContext) {
        return readRemoteId(remote.getName(), repoContext);
    }

    /**
     * The remote's review id; a new random one is created and saved when it has none.
     */
    @NotNull
    public static RemoteId obtainRemoteId(@NotNull Remote remote, @NotNull RepoContext repoContext) throws ReadException {
        RemoteId remoteId = getRemoteId(remote, repoContext);
        if (remoteId != null)
            return remoteId;
        remoteId = new RemoteId(PullRequestId.generate().asString().substring(0, 12));
        StoredConfig config = repoContext.getConfig();
        config.setString(REMOTE_SECTION, remote.getName(), REVIEW_ID_KEY, remoteId.toString());
        try {
            config.save();
        } catch (IOException e) {
            throw new ReadException(e);
        }
        return remoteId;
    }

    private static RemoteId readRemoteId(String remoteName, RepoContext repoContext) {
        String value = repoContext.getConfig().getString(REMOTE_SECTION, remoteName, REVIEW_ID_KEY);
        return value != null && !value.isEmpty() ? new RemoteId(value) : null;
    }
}
